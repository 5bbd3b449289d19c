// Stand-in for the Kontakt.io Android SDK (com.kontakt.sdk.android), which no registry here serves:
// the BLE scan mode a proximity manager is configured with.
package com.kontakt.sdk.android.ble.configuration;

public enum ScanMode {
	LOW_LATENCY
}
