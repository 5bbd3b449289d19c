// Stand-in for Firebase (com.google.firebase:firebase-common), which no registry here serves and which
// needs a Firebase project: the default app, which the stand-ins of Analytics and Crashlytics do not
// need; their records go to the log (android.util.Log).
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public final class FirebaseApp {

	private static FirebaseApp sDefault;

	private final Context mContext;

	private FirebaseApp(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Makes the default app once; later calls return it.
	 */
	public static synchronized FirebaseApp initializeApp(Context context) {
		if (sDefault == null) {
			// Firebase returns null when the app's resources hold no default options; here the app
			// is always made.
			sDefault = new FirebaseApp(context);
			Log.i("FirebaseApp", "default app initialized for " + sDefault.mContext.getPackageName() + " (records go to the log)");
		}
		return sDefault;
	}
}
