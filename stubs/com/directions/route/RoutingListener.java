// Stand-in for the Google Directions routing library (com.directions.route), which no registry here
// serves: what a route request tells its listeners.
package com.directions.route;

import com.google.android.gms.maps.model.PolylineOptions;

public interface RoutingListener {
	void onRoutingFailure();

	void onRoutingStart();

	void onRoutingSuccess(PolylineOptions polylineOptions, Route route);
}
