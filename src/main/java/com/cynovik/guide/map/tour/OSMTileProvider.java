/*
 * Serves offline map tiles from a read-only SQLite file named by the guide. Zoom limits and tile
 * size come from a preferences table, and tile images come from a tiles table keyed by zoom, row
 * and column. When the file is missing, the provider reports itself unavailable, answers every
 * request with NO_TILE and sets its zoom bounds to -1 and 100. Call closeDatabase once the
 * provider is no longer used.
 */
package com.cynovik.guide.map.tour;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.Tile;
import com.cynovik.sdk.core.model.Guide;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class OSMTileProvider implements TileProvider {
    private static final String TAG = "OSMTileProvider";

    private static final String TABLE_NAME_PREFERENCES = "preferences";
    private static final String TABLE_NAME_TILES = "tiles";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_VALUE = "value";
    private static final String PREF_NAME_VALUE_QUERY = COLUMN_NAME + " = ?";
    private static final String PREF_NAME_MAX_ZOOM = "map.maxZoom";
    private static final String PREF_NAME_MIN_ZOOM = "map.minZoom";
    private static final String PREF_NAME_TILE_SIZE = "map.tileSideLength";
    private static final String PREF_NAME_CENTER_LATITUDE = "map.coverage.center.latitude";
    private static final String PREF_NAME_CENTER_LONGITUDE = "map.coverage.center.longitude";
    private static final String PREF_NAME_TOP_LATITUDE = "map.coverage.topLeft.latitude";
    private static final String PREF_NAME_LEFT_LONGITUDE = "map.coverage.topLeft.longitude";
    private static final String PREF_NAME_BOTTOM_LATITUDE = "map.coverage.bottomRight.latitude";
    private static final String PREF_NAME_RIGHT_LONGITUDE = "map.coverage.bottomRight.longitude";
    private static final String COLUMN_ZOOM = "zoom";
    private static final String COLUMN_ROW = "row";
    private static final String COLUMN_COL = "col";
    /**
     * Row is matched against the tile y and column against the tile x.
     */
    private static final String IMAGE_QUERY = String.format("%s = ? and %s == ? and %s == ?", COLUMN_ZOOM, COLUMN_ROW, COLUMN_COL);
    private static final String ZOOM_QUERY = COLUMN_ZOOM + " = ?";
    private static final String MIN_QUERY = "MIN(%s)";
    private static final String MAX_QUERY = "MAX(%s)";
    private static final String COLUMN_IMAGE = "image";
    /**
     * Extra zoom levels allowed past the stored maximum. Both getTile and getMaximumZoom add it.
     */
    private static final int SCALE_OSM_MAP = 0;

    private final SQLiteDatabase mMapTileDb;
    private int mMaxZoom = 0;
    private int mMinZoom = 0;
    private int mTileSize = 0;
    /**
     * Row and column range present at the maximum zoom, filled in only when the database opens.
     */
    private int mMinRow = 0;
    private int mMaxRow = 0;
    private int mMinCol = 0;
    private int mMaxCol = 0;

    public OSMTileProvider(Guide mGuide) {
        File mapFile = mGuide.getTourMapUrl() != null ? new File(mGuide.getTourMapUrl()) : null;
        if (mapFile == null || !mapFile.exists()) {
            mMapTileDb = null;
            mMaxZoom = 100;
            mMinZoom = -1;
        }
        else {
            mMapTileDb = SQLiteDatabase.openDatabase(mapFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // Preferences are stored as floats and truncated to int here. Each named row must
            // exist, because getPrefValue reads the first row without checking.
            mMaxZoom = (int) getPrefValue(PREF_NAME_MAX_ZOOM);
            mMinZoom = (int) getPrefValue(PREF_NAME_MIN_ZOOM);
            mTileSize = (int) getPrefValue(PREF_NAME_TILE_SIZE);
            mMinRow = getTileCoverage(MIN_QUERY, COLUMN_ROW);
            mMaxRow = getTileCoverage(MAX_QUERY, COLUMN_ROW);
            mMinCol = getTileCoverage(MIN_QUERY, COLUMN_COL);
            mMaxCol = getTileCoverage(MAX_QUERY, COLUMN_COL);
        }
    }

    private float getPrefValue(String prefName) {
        Cursor cursor = mMapTileDb.query(TABLE_NAME_PREFERENCES, new String[]{COLUMN_VALUE}, PREF_NAME_VALUE_QUERY, new String[]{prefName}, null, null, null);
        cursor.moveToFirst();
        float value = cursor.getFloat(0);
        cursor.close();
        return value;
    }

    private int getTileCoverage(String function, String column) {
        // Runs MIN or MAX over the column, limited to tiles at mMaxZoom. That field must already
        // be set, which is why the constructor reads the zoom preferences first.
        Cursor cursor = mMapTileDb.query(TABLE_NAME_TILES, new String[]{String.format(function, column)}, ZOOM_QUERY, new String[]{String.valueOf(mMaxZoom)}, null, null, null);
        cursor.moveToFirst();
        int value = cursor.getInt(0);
        cursor.close();
        return value;
    }

    public void closeDatabase() {
        if (mMapTileDb != null)
            mMapTileDb.close();
    }

    private Tile getScaledTile(int x, int y, int currentZoom, int xMap, int yMap, int zoomMap, byte[] wholeTileBlob) {
        try {
            Bitmap wholeTileImg = BitmapFactory.decodeByteArray(wholeTileBlob, 0, wholeTileBlob.length);
            // The shift applies after the subtraction, giving 2^(zoom difference) child tiles per
            // side. Example: x=10, y=6 at zoom 16, with parent tile 5,3 at zoom 15, gives factor 2
            // and offsets 0 and 0. The result is a 128 px square cut from the top-left of the
            // parent.
            int xFactor = x - xMap * (1 << currentZoom - zoomMap);
            int yFactor = y - yMap * (1 << currentZoom - zoomMap);
            // The crop size assumes a fixed 256 px tile side.
            int cutLength = 256 / (1 << currentZoom - zoomMap);
            Bitmap scaledImg = Bitmap.createBitmap(wholeTileImg, xFactor * cutLength, yFactor * cutLength, cutLength, cutLength);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The crop is re-encoded as JPEG at quality 100, whatever the source format.
            scaledImg.compress(Bitmap.CompressFormat.JPEG, 100, new BufferedOutputStream(os, 1024));
            byte[] imgBytes = os.toByteArray();
            os.close();
            scaledImg.recycle();
            return new Tile(cutLength, cutLength, imgBytes);
        } catch (IOException e) {
            e.printStackTrace();
            return NO_TILE;
        }
    }

    @Override
    public Tile getTile(int x, int y, int mapZoom) {
        if (mapZoom > SCALE_OSM_MAP + mMaxZoom) return NO_TILE;
        if (mMapTileDb != null) {
            int mapX = x;
            int mapY = y;
            int clampedZoom = mapZoom;
            // Each step up one zoom level halves both tile coordinates, mapping the request onto
            // the parent tile that contains it.
            while (clampedZoom > mMaxZoom) {
                clampedZoom--;
                mapX /= 2;
                mapY /= 2;
            }
            String[] whereParams = {String.valueOf(clampedZoom), String.valueOf(mapY), String.valueOf(mapX)};
            Cursor cursor = null;
            try {
                cursor = mMapTileDb.query(TABLE_NAME_TILES, new String[]{COLUMN_IMAGE}, IMAGE_QUERY, whereParams, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    byte[] blob = cursor.getBlob(0);
                    cursor.close();
                    if (blob != null) {
                        // An exact zoom match returns the stored bytes unchanged as a 256 px tile.
                        if (mapZoom == clampedZoom)
                            return new Tile(256, 256, blob);
                        else
                            return getScaledTile(x, y, mapZoom, mapX, mapY, clampedZoom, blob);
                    }
                }
            } finally {
                // Closes the cursor on every path, including exceptions from the query. Errors
                // here are ignored, since the cursor may already be closed.
                if (cursor != null) {
                    try {cursor.close(); } catch (Exception ignored) { }
                }
            }
        }
        return NO_TILE;
    }

    @Override
    public int getMinimumZoom() {
        return mMinZoom;
    }

    @Override
    public int getMaximumZoom() {
        return mMaxZoom + SCALE_OSM_MAP;
    }

    @Override
    public float getDefaultZoom(Context context) {
        // Clamps 15 between the minimum plus 2 and the maximum. For example, zooms 10 to 18 give
        // 15 and zooms 14 to 18 give 16. With no database, the bounds -1 and 100 give 15.
        return Math.min(getMaximumZoom(), Math.max(getMinimumZoom() + 2, 15));
    }

    @Override
    public boolean isAvailable() {
        return mMapTileDb != null;
    }
}
