/*
 * Extends the Maps tile provider with zoom limits, a default zoom and an availability check.
 */
package com.cynovik.guide.map.tour;

import android.content.Context;

public interface TileProvider extends com.google.android.gms.maps.model.TileProvider {

	float getDefaultZoom(Context context);
	int getMaximumZoom();
	int getMinimumZoom();
	boolean isAvailable();
}
