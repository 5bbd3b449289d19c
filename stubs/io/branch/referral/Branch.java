// Stand-in for the Branch deep-linking SDK (io.branch.sdk.android:library), which no registry here
// serves and which needs the Branch service and a key: the auto instance exists, and no links arrive.
package io.branch.referral;

import android.content.Context;
import android.util.Log;

public final class Branch {

	private static Branch sInstance;

	private Branch() {
	}

	/**
	 * Makes the process's instance once; with no Branch service no deep link is ever delivered.
	 */
	public static synchronized Branch getAutoInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Branch();
			Log.i("Branch", "auto instance for " + context.getPackageName() + ": no Branch service, no deep links");
		}
		return sInstance;
	}
}
