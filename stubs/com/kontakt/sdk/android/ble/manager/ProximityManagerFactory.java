// Stand-in for the Kontakt.io Android SDK (com.kontakt.sdk.android), which no registry here serves:
// makes the proximity managers (see the stand-in ProximityManager).
package com.kontakt.sdk.android.ble.manager;

import android.content.Context;

public final class ProximityManagerFactory {

	private ProximityManagerFactory() {
	}

	public static ProximityManager create(Context context) {
		return new ProximityManager(context);
	}
}
