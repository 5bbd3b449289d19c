// Stand-in for the Kontakt.io Android SDK (com.kontakt.sdk.android), which no registry here serves:
// receives the iBeacon sightings of a scanning proximity manager.
package com.kontakt.sdk.android.ble.manager.listeners;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.List;

public interface IBeaconListener {
	/** A beacon this manager had not seen since it started scanning. */
	void onIBeaconDiscovered(IBeaconDevice iBeacon, IBeaconRegion region);

	/** All beacons of the region seen in the latest scan. */
	void onIBeaconsUpdated(List<IBeaconDevice> iBeacons, IBeaconRegion region);
}
