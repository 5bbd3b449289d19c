// Stand-in for the Kontakt.io Android SDK (com.kontakt.sdk.android), which no registry here serves:
// an IBeaconListener that ignores every event, for listeners that override only some.
package com.kontakt.sdk.android.ble.manager.listeners.simple;

import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.List;

public abstract class SimpleIBeaconListener implements IBeaconListener {
	@Override
	public void onIBeaconDiscovered(IBeaconDevice iBeacon, IBeaconRegion region) {
	}

	@Override
	public void onIBeaconsUpdated(List<IBeaconDevice> iBeacons, IBeaconRegion region) {
	}
}
