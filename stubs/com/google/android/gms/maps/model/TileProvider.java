// Stand-in for com.google.android.gms.maps.model.TileProvider (Google Play services maps): gives
// the tile at x, y of a zoom level (256-pixel Web Mercator tiles), or NO_TILE where it has none.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
