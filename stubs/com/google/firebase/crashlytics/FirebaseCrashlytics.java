// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which no registry here
// serves: while collection is enabled, logged messages and non-fatal exceptions are recorded to the log
// (android.util.Log, tag FirebaseCrashlytics) instead of being sent.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

	private static final String TAG = "FirebaseCrashlytics";
	private static FirebaseCrashlytics sInstance;

	private volatile boolean mCollectionEnabled = true;

	private FirebaseCrashlytics() {
	}

	public static synchronized FirebaseCrashlytics getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseCrashlytics();
		}
		return sInstance;
	}

	public void setCrashlyticsCollectionEnabled(boolean enabled) {
		// The flag lives only in this process and applies at once; Firebase keeps it across
		// launches and applies it from the next run.
		mCollectionEnabled = enabled;
	}

	public void log(String message) {
		if (mCollectionEnabled) {
			Log.i(TAG, message);
		}
	}

	public void recordException(Throwable throwable) {
		if (mCollectionEnabled) {
			Log.w(TAG, "non-fatal exception", throwable);
		}
	}
}
