// Stand-in for the Kontakt.io Android SDK (com.kontakt.sdk.android), which no registry here serves:
// the SDK's entry point, initialised once per process, and its log switches. The stand-in's proximity
// manager writes to android.util.Log through log(), at the levels switched on here.
package com.kontakt.sdk.android.common;

import android.content.Context;
import android.util.Log;

import com.kontakt.sdk.android.common.log.LogLevel;

import java.util.EnumSet;

public final class KontaktSDK {

	private static final String TAG = "KontaktSDK";
	private static KontaktSDK sInstance;

	private final Context mContext;
	private final EnumSet<LogLevel> mEnabledLevels = EnumSet.of(LogLevel.INFO, LogLevel.WARNING, LogLevel.ERROR);
	private boolean mDebugLogging;

	private KontaktSDK(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized KontaktSDK initialize(Context context) {
		if (sInstance == null) {
			sInstance = new KontaktSDK(context);
			Log.i(TAG, "initialized for " + sInstance.mContext.getPackageName());
		}
		return sInstance;
	}

	/**
	 * @throws IllegalStateException when initialize() has not run
	 */
	public static synchronized KontaktSDK getInstance() {
		if (sInstance == null) {
			throw new IllegalStateException("KontaktSDK not initialized: call KontaktSDK.initialize(context) first");
		}
		return sInstance;
	}

	public KontaktSDK setLogLevelEnabled(LogLevel level, boolean enabled) {
		if (enabled) {
			mEnabledLevels.add(level);
		} else {
			mEnabledLevels.remove(level);
		}
		return this;
	}

	/**
	 * Debug and verbose messages are written only while debug logging is on and their level is enabled.
	 */
	public KontaktSDK setDebugLoggingEnabled(boolean enabled) {
		mDebugLogging = enabled;
		return this;
	}

	/**
	 * Writes an SDK message to the log when its level is enabled (the default levels before
	 * initialize()).
	 */
	public static void log(LogLevel level, String message) {
		KontaktSDK sdk;
		synchronized (KontaktSDK.class) {
			sdk = sInstance;
		}
		boolean enabled = sdk == null ? level.compareTo(LogLevel.INFO) >= 0 : sdk.mEnabledLevels.contains(level);
		boolean debug = level == LogLevel.VERBOSE || level == LogLevel.DEBUG;
		if (enabled && (!debug || (sdk != null && sdk.mDebugLogging))) {
			Log.println(level.priority, TAG, message);
		}
	}
}
