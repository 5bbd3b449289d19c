/*
 * Wraps a Kontakt iBeacon device as a CynovikBeacon, passing its readings through unchanged and
 * translating its proximity into the SDK's own Proximity values.
 */
package com.cynovik.sdk.location.beacon.kontakt;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.cynovik.sdk.core.model.BeaconCollection;
import com.cynovik.sdk.location.beacon.CynovikBeacon;

public class KontaktBeacon implements CynovikBeacon {
	private IBeaconDevice mBeacon;

	public KontaktBeacon(IBeaconDevice beacon) {
		mBeacon = beacon;
	}

	@Override
	public String getUuid() {
		return mBeacon.getUniqueId();
	}

	@Override
	public int getMajor() {
		return mBeacon.getMajor();
	}

	@Override
	public int getMinor() {
		return mBeacon.getMinor();
	}

	@Override
	public int getRssi() {
		return mBeacon.getRssi();
	}

	@Override
	public double getAverageRssi() {
		return mBeacon.getRssi(); // they use the same method
	}

	@Override
	public int getTxPower() {
		return mBeacon.getTxPower();
	}

	@Override
	public double getDistance() {
		// Distance as estimated by the Kontakt SDK; BeaconFilter measures it against its 5.0
		// bad-data threshold.
		return mBeacon.getDistance();
	}

	@Override
	public BeaconCollection.Proximity getProximity() {
		// Maps each Kontakt proximity to the value of the same name; any value the switch does not
		// list falls through to UNKNOWN after it.
		switch (mBeacon.getProximity()) {
			case IMMEDIATE:
				return BeaconCollection.Proximity.IMMEDIATE;
			case NEAR:
				return BeaconCollection.Proximity.NEAR;
			case FAR:
				return BeaconCollection.Proximity.FAR;
			case UNKNOWN:
				return BeaconCollection.Proximity.UNKNOWN;
		}

		return BeaconCollection.Proximity.UNKNOWN;
	}
}
