// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Play services
// maps): marker images from a drawable resource, a file, a bitmap, or the default pin.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The real factory throws until the maps library is initialized; these calls work at any time.
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resources -> BitmapFactory.decodeResource(resources, resourceId));
    }

    public static BitmapDescriptor fromPath(String absolutePath) {
        return new BitmapDescriptor(resources -> BitmapFactory.decodeFile(absolutePath));
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(resources -> image);
    }

    /** A red pin: a 24 x 36 dp drop, its tip at the bottom centre. */
    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(resources -> {
            float density = resources.getDisplayMetrics().density;
            int width = Math.round(24 * density);
            int height = Math.round(36 * density);
            Bitmap pin = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(pin);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(0xEA, 0x43, 0x35));
            // This draws a circle the pin's full width at its top and a stem 2 dp wide to its
            // bottom edge, not the real default marker image.
            canvas.drawCircle(width / 2f, width / 2f, width / 2f, paint);
            canvas.drawRect(width / 2f - density, width / 2f, width / 2f + density, height, paint);
            return pin;
        });
    }
}
