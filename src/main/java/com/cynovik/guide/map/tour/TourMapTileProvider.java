/*
 * Serves pre-rendered tour map tiles from local files, and answers only for the zoom levels and
 * tile rectangles that the guide's map covers. The constructor takes the maximum zoom from the
 * image size and the map's corner coordinates. It then records a tile rectangle for each zoom,
 * going down until the whole map fits in one tile, which sets the minimum zoom. getTile checks a
 * request against those ranges before reading any file, and getDefaultZoom searches between the
 * same bounds for a zoom that fits the screen.
 */
package com.cynovik.guide.map.tour;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.cynovik.guide.TourGuideActivity;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.Guide;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class TourMapTileProvider implements TileProvider {

    private static final String TAG = "TileProvider";

    private static final int TILE_SIZE = 256;

    private final Guide mGuide;
    private final String mMapUrlPrefix;
    /**
     * Indexed by zoom level, but the constructor fills only the entries from mMinResolution to
     * mMaxResolution, so reads must stay within those bounds.
     */
    private Rect mRange[] = new Rect[24];
    private int mMinResolution;
    private int mMaxResolution;

    public TourMapTileProvider(Guide guide) {
        mGuide = guide;
        mMapUrlPrefix = guide.getTourMapUrl();
        LatLng topLeft = Utils.toLatLng(guide.getTourMapTopLeftPosition());
        LatLng bottomRight = Utils.toLatLng(guide.getTourMapBottomRightPosition());
        // Find highest resolution
        int width = guide.getTourMapWidth(), height = guide.getTourMapHeight();
        int resolution;
        // Walks down from zoom 20 until the map's projected span in pixels fits within both the
        // image width and the image height; if no zoom fits, the loop ends at 0.
        for (resolution = 20; resolution > 0; resolution--) {
            int dx = Utils.getPointX(bottomRight, resolution) - Utils.getPointX(topLeft, resolution);
            int dy = Utils.getPointY(bottomRight, resolution) - Utils.getPointY(topLeft, resolution);
            if (dx <= width && dy <= height) {
                break;
            }
        }
        // Moves one level above the highest zoom whose span fits the image; for example, a break
        // at 17 gives a maximum zoom of 18, and a fit at 20 gives 21.
        resolution++;
        mMaxResolution = resolution;
        // Tile ranges from the highest resolution down to the first one covered by a single tile
        for (; resolution >= 0; resolution--) {
            Rect range = new Rect();
            range.left = Utils.getTileX(topLeft, resolution);
            range.right = Utils.getTileX(bottomRight, resolution);
            range.top = Utils.getTileY(topLeft, resolution);
            range.bottom = Utils.getTileY(bottomRight, resolution);

            mRange[resolution] = range;

            // Stops at the first zoom where both corners fall in the same tile, which becomes the
            // minimum zoom. At zoom 0 the whole world is one tile, so a map straddling the equator
            // or the prime meridian stops there.
            if (range.left == range.right && range.top == range.bottom) {
                mMinResolution = resolution;
                break;
            }
        }


    }

    private boolean hasTile(int x, int y, int zoom) {
        // Checking the zoom bounds first keeps the lookup away from array entries the constructor
        // never filled; the tile bounds are inclusive on all four sides.
        if (zoom >= mMinResolution && zoom <= mMaxResolution) {
            Rect range = mRange[zoom];
            if (x >= range.left && x <= range.right && y >= range.top && y <= range.bottom) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        if (!hasTile(x, y, zoom)) {
            return com.google.android.gms.maps.model.TileProvider.NO_TILE;
        }

        // The tile path is the prefix followed by zoom, x and y, and a PNG file is used instead of
        // the JPEG whenever it exists.
        String name = String.format(Locale.US, "%s-%d-%d-%d.jpg", mMapUrlPrefix, zoom, x, y);
        String name2 = String.format(Locale.US, "%s-%d-%d-%d.png", mMapUrlPrefix, zoom, x, y);
        if ((new File(name2)).exists()) {
            name = name2;
        }

        // The file is read at most twice; an out-of-memory error is logged and a dump triggered
        // before the retry, while an I/O error only prints its stack trace.
        int retry = 2;
        while (retry-- > 0) {
            try (FileInputStream in = new FileInputStream(new File(name))) {
                byte[] buf = IOUtils.toByteArray(in);
                if (buf != null) {
                    return new Tile(TILE_SIZE, TILE_SIZE, buf);
                }
            } catch (OutOfMemoryError e) {
                Log.e(TAG, e.toString());
                TourGuideActivity.dump();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Returns no tile once both attempts have failed.
        return com.google.android.gms.maps.model.TileProvider.NO_TILE;
    }

    @Override
    public int getMinimumZoom() {
        return mMinResolution;
    }

    @Override
    public int getMaximumZoom() {
        return mMaxResolution;
    }

    @Override
    public float getDefaultZoom(Context context) {
        LatLng topLeft = Utils.toLatLng(mGuide.getTourMapTopLeftPosition());
        LatLng bottomRight = Utils.toLatLng(mGuide.getTourMapBottomRightPosition());
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels, height = displayMetrics.heightPixels;

        // The search runs between the zoom bounds computed in the constructor and narrows until
        // the interval is under 0.0001 wide.
        float low = mMinResolution, high = mMaxResolution;

        // Binary search for the zoom at which the map just fits the screen
        while (high - low > 1e-4) {
            float mid = (high + low) / 2;
            double dx = Utils.getPointX(bottomRight, mid) - Utils.getPointX(topLeft, mid);
            double dy = Utils.getPointY(bottomRight, mid) - Utils.getPointY(topLeft, mid);

            if (dx > width || dy > height) {
                high = mid;
            } else {
                low = mid;
            }
        }

        // Returns one zoom level below the smallest zoom found to overflow the screen.
        return high - 1;
    }

    @Override
    public boolean isAvailable() {
        // Always reports the provider as available, whether or not any tile files exist.
        return true;
    }
}
