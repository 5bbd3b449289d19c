// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no registry here
// serves: each event is recorded to the log (android.util.Log, tag FirebaseAnalytics) with its parameters.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

	private static final String TAG = "FirebaseAnalytics";
	private static FirebaseAnalytics sInstance;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (sInstance == null) {
			// The context is ignored here, while Firebase uses it to set up the instance.
			sInstance = new FirebaseAnalytics();
		}
		return sInstance;
	}

	public void logEvent(String name, Bundle params) {
		StringBuilder line = new StringBuilder("event ").append(name);
		if (params != null) {
			for (String key : params.keySet()) {
				line.append(' ').append(key).append('=').append(params.get(key));
			}
		}
		Log.i(TAG, line.toString());
	}
}
