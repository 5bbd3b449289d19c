// Stand-in for the Google Directions routing library (com.directions.route), which no registry here
// serves: a route the Directions service found, as the points of its path.
package com.directions.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Route {

	private final List<LatLng> mPoints;

	public Route(List<LatLng> points) {
		mPoints = points;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}
}
