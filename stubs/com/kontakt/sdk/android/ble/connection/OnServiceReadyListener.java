// Stand-in for the Kontakt.io Android SDK (com.kontakt.sdk.android), which no registry here serves:
// told when the proximity manager's scanning service is connected, after ProximityManager.connect.
package com.kontakt.sdk.android.ble.connection;

public interface OnServiceReadyListener {
	void onServiceReady();
}
