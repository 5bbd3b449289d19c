// Stand-in for androidx.webkit (androidx.webkit:webkit), which no registry here serves: feature checks
// answered from what the platform's own WebSettings offers (see the stand-in WebSettingsCompat).
package androidx.webkit;

import android.os.Build;

public final class WebViewFeature {

	public static final String FORCE_DARK = "FORCE_DARK";
	public static final String FORCE_DARK_STRATEGY = "FORCE_DARK_STRATEGY";

	private WebViewFeature() {
	}

	/**
	 * FORCE_DARK from API 29 (WebSettings.setForceDark), FORCE_DARK_STRATEGY from API 33
	 * (WebSettings.setAlgorithmicDarkeningAllowed); any other feature is unsupported.
	 */
	public static boolean isFeatureSupported(String feature) {
		switch (feature) {
			case FORCE_DARK:
				return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
			case FORCE_DARK_STRATEGY:
				return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
			default:
				return false;
		}
	}
}
