package com.cynovik.guide;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * Android's part: an app's external files folder is <external storage>/Android/data/<package>/files
 * on a device, but Robolectric leaves out the last "files". The SDK keeps its content under the
 * parent of that folder plus "files", and unpacks the map markers and blogs into the folder itself:
 * on Android both are the same place, under Robolectric they part and the markers are never found.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowAppFiles extends ShadowContextImpl {

    @Implementation
    @Override
    protected File getExternalFilesDir(String type) {
        File files = new File(super.getExternalFilesDir(null), "files");
        File dir = type == null ? files : new File(files, type);
        dir.mkdirs();
        return dir;
    }
}
