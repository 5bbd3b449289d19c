// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps): a
// marker image, made by BitmapDescriptorFactory. It is turned into a bitmap only when the map
// draws it, so descriptors can be made before any map exists.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;

public final class BitmapDescriptor {
    interface Source {
        Bitmap load(Resources resources);
    }

    private final Source mSource;
    private Bitmap mBitmap;

    BitmapDescriptor(Source source) {
        mSource = source;
    }

    /** The image, loaded once; null when it cannot be decoded. Used by the stand-in GoogleMap. */
    public synchronized Bitmap getBitmap(Resources resources) {
        if (mBitmap == null) {
            mBitmap = mSource.load(resources);
        }
        return mBitmap;
    }
}
