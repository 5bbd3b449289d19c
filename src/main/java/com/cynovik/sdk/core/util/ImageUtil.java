/*
 * Loads an image file as a bitmap that fits a target box: it reads the size first, decodes at a
 * power-of-two sample size, then scales the rest of the way.
 */
package com.cynovik.sdk.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageUtil {

    /**
     * Decodes the image scaled to fit within width x height, keeping its aspect ratio; null if the
     * file can't be decoded. The file is decoded at a reduced sample size when it is much larger.
     */
    public static Bitmap getScaledBitmap(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // A 4000x3000 file fitted into 1000x1000 gives scale 0.25 and a target of 1000x750; the
        // loop below stops at inSampleSize 4, which decodes 1000x750 directly, so no further
        // scaling is done. A width or height of 0 gives a 1x1 target.
        float scale = Math.min((float) width / options.outWidth, (float) height / options.outHeight);
        int scaledWidth = Math.max(1, Math.round(options.outWidth * scale));
        int scaledHeight = Math.max(1, Math.round(options.outHeight * scale));

        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles only while dividing by the doubled size still leaves at least the target on both
        // sides, so the sample size is always a power of two.
        while (options.outWidth / (options.inSampleSize * 2) >= scaledWidth
                && options.outHeight / (options.inSampleSize * 2) >= scaledHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null || (bitmap.getWidth() == scaledWidth && bitmap.getHeight() == scaledHeight)) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        // createScaledBitmap may return its input, and recycling it then would free the result.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
