/*
 * Turns on every Kontakt SDK log level, verbose through error, plus its debug logging, in one
 * chained call on the SDK's shared instance.
 */
package com.cynovik.sdk.location.beacon;

import com.kontakt.sdk.android.common.KontaktSDK;
import com.kontakt.sdk.android.common.log.LogLevel;

public class LogConfig {

	public static void enableVerboseLog() {
		KontaktSDK.getInstance()
				.setLogLevelEnabled(LogLevel.VERBOSE, true)
				.setLogLevelEnabled(LogLevel.DEBUG, true)
				.setLogLevelEnabled(LogLevel.INFO, true)
				.setLogLevelEnabled(LogLevel.WARNING, true)
				.setLogLevelEnabled(LogLevel.ERROR, true)
				.setDebugLoggingEnabled(true);
	}

}
