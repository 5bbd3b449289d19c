/*
 * Replaces ContextImpl.getExternalFilesDir under Robolectric so that it answers a files folder
 * inside Robolectric's own, with the type as a subfolder, and creates that folder on every call.
 */
package com.cynovik.guide;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * An app's external files folder as a device has it, Android/data/<package>/files (Robolectric
 * leaves out files/). The app keeps its storage beside it (LfyMaster: the folder's parent), and
 * FileProvider's external-files-path must hold the files it shares. Set in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class DeviceContextShadow extends ShadowContextImpl {

    @Implementation
    @Override
    protected File getExternalFilesDir(String type) {
        // Robolectric's folder for a null type is the base; the type "Pictures" gives
        // <base>/files/Pictures.
        File files = new File(super.getExternalFilesDir(null), "files");
        File dir = type == null ? files : new File(files, type);
        dir.mkdirs();
        return dir;
    }
}
