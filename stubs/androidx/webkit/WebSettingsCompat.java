// Stand-in for androidx.webkit (androidx.webkit:webkit), which no registry here serves: force-dark
// settings of a WebView, applied through the platform's WebSettings.
package androidx.webkit;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.WebSettings;

public final class WebSettingsCompat {

	public static final int FORCE_DARK_OFF = WebSettings.FORCE_DARK_OFF;
	public static final int FORCE_DARK_ON = WebSettings.FORCE_DARK_ON;

	public static final int DARK_STRATEGY_WEB_THEME_DARKENING_ONLY = 1;

	private WebSettingsCompat() {
	}

	/**
	 * @throws UnsupportedOperationException below API 29 (see WebViewFeature.FORCE_DARK)
	 */
	@SuppressLint("NewApi")
	public static void setForceDark(WebSettings settings, int forceDarkMode) {
		if (!WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
			throw new UnsupportedOperationException("force dark needs API 29");
		}
		settings.setForceDark(forceDarkMode);
	}

	/**
	 * Web-theme darkening only means no algorithmic (user-agent) darkening of the page.
	 *
	 * @throws UnsupportedOperationException below API 33 (see WebViewFeature.FORCE_DARK_STRATEGY)
	 */
	@SuppressLint("NewApi")
	public static void setForceDarkStrategy(WebSettings settings, int forceDarkBehavior) {
		if (!WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
			throw new UnsupportedOperationException("force dark strategy needs API 33");
		}
		settings.setAlgorithmicDarkeningAllowed(forceDarkBehavior != DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
	}
}
