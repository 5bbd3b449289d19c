// Stand-in for the Kontakt.io Android SDK (com.kontakt.sdk.android), which no registry here serves:
// the proximity zone of a sighted beacon, nearest first.
package com.kontakt.sdk.android.common;

public enum Proximity {
	IMMEDIATE,
	NEAR,
	FAR,
	UNKNOWN;

	/**
	 * The zone of an estimated distance in metres: under 0.5 m immediate, under 3 m near, else far;
	 * a negative (unknown) distance gives UNKNOWN.
	 */
	public static Proximity fromDistance(double distance) {
		if (distance < 0) {
			return UNKNOWN;
		}
		return distance < 0.5 ? IMMEDIATE : distance < 3.0 ? NEAR : FAR;
	}
}
