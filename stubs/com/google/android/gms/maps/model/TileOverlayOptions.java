// Stand-in for com.google.android.gms.maps.model.TileOverlayOptions (Google Play services maps):
// the tile provider of an overlay and its place in the drawing order.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider mTileProvider;
    private float mZIndex;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public TileProvider getTileProvider() {
        return mTileProvider;
    }

    public float getZIndex() {
        return mZIndex;
    }
}
