// Stand-in for the Kontakt.io Android SDK (com.kontakt.sdk.android), which no registry here serves:
// the log levels that KontaktSDK.setLogLevelEnabled switches, with the android.util.Log priority each writes at.
package com.kontakt.sdk.android.common.log;

import android.util.Log;

public enum LogLevel {
	VERBOSE(Log.VERBOSE),
	DEBUG(Log.DEBUG),
	INFO(Log.INFO),
	WARNING(Log.WARN),
	ERROR(Log.ERROR);

	public final int priority;

	LogLevel(int priority) {
		this.priority = priority;
	}
}
