// Stand-in for com.google.android.gms.maps.model.TileOverlay (Google Play services maps): a tile
// layer that GoogleMap.addTileOverlay keeps and its map draws while it is visible.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileProvider mTileProvider;
    private final float mZIndex;
    private boolean mVisible = true;

    /** Made by the stand-in GoogleMap. */
    public TileOverlay(TileOverlayOptions options) {
        mTileProvider = options.getTileProvider();
        mZIndex = options.getZIndex();
    }

    public TileProvider getTileProvider() {
        return mTileProvider;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
