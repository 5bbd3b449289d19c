// Stand-in for the Kontakt.io Android SDK (com.kontakt.sdk.android), which no registry here serves:
// the iBeacon region a sighting is reported in. The stand-in's manager scans one region, EVERYWHERE
// (any proximity UUID, major and minor).
package com.kontakt.sdk.android.common.profile;

public final class IBeaconRegion {

	public static final IBeaconRegion EVERYWHERE = new IBeaconRegion("Everywhere");

	private final String mName;

	private IBeaconRegion(String name) {
		mName = name;
	}

	@Override
	public String toString() {
		return "IBeaconRegion(" + mName + ")";
	}
}
