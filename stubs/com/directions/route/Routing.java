// Stand-in for the Google Directions routing library (com.directions.route), which no registry here
// serves: a route request for one travel mode (see the stand-in AbstractRouting).
package com.directions.route;

public class Routing extends AbstractRouting {

	public Routing(TravelMode travelMode) {
		super(travelMode);
	}
}
