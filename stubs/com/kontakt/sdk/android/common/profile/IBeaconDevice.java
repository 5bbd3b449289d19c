// Stand-in for the Kontakt.io Android SDK (com.kontakt.sdk.android), which no registry here serves:
// one iBeacon sighting as the scanner reports it (address, ids, signal and estimated distance in metres).
// Sightings are handed to the stand-in's ProximityManager.onIBeaconsSighted.
package com.kontakt.sdk.android.common.profile;

import com.kontakt.sdk.android.common.Proximity;

public final class IBeaconDevice {

	private final String mAddress;
	private final String mUniqueId;
	private final int mMajor;
	private final int mMinor;
	private final int mTxPower;
	private final int mRssi;
	private final double mDistance;

	public IBeaconDevice(String address, String uniqueId, int major, int minor, int txPower, int rssi, double distance) {
		mAddress = address;
		mUniqueId = uniqueId;
		mMajor = major;
		mMinor = minor;
		mTxPower = txPower;
		mRssi = rssi;
		mDistance = distance;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getUniqueId() {
		return mUniqueId;
	}

	public int getMajor() {
		return mMajor;
	}

	public int getMinor() {
		return mMinor;
	}

	public int getTxPower() {
		return mTxPower;
	}

	public int getRssi() {
		return mRssi;
	}

	public double getDistance() {
		return mDistance;
	}

	public Proximity getProximity() {
		return Proximity.fromDistance(mDistance);
	}
}
