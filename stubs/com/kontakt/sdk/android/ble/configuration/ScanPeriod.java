// Stand-in for the Kontakt.io Android SDK (com.kontakt.sdk.android), which no registry here serves:
// a scan cycle of an active part (sightings are taken) followed by a passive pause (none are taken).
package com.kontakt.sdk.android.ble.configuration;

public final class ScanPeriod {

	private final long mActiveMillis;
	private final long mPassiveMillis;

	private ScanPeriod(long activeMillis, long passiveMillis) {
		mActiveMillis = activeMillis;
		mPassiveMillis = passiveMillis;
	}

	public static ScanPeriod create(long activeMillis, long passiveMillis) {
		return new ScanPeriod(activeMillis, passiveMillis);
	}

	/**
	 * Whether a scan started scanMillis ago is in the active part of its cycle now.
	 */
	public boolean isActive(long scanMillis) {
		return mPassiveMillis <= 0 || scanMillis % (mActiveMillis + mPassiveMillis) < mActiveMillis;
	}

	@Override
	public String toString() {
		return "ScanPeriod(active=" + mActiveMillis + " ms, passive=" + mPassiveMillis + " ms)";
	}
}
