/*
 * Reads the chosen language code from the default shared preferences and pushes it into the
 * process default locale and into a context's configuration. The static getLanguage reads the same
 * key without needing an instance. A context shows the language only once setLocale has run on it.
 */
package com.cynovik.guide.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.cynovik.guide.BuildConfig;

import java.util.Locale;

/**
 * Keeps the app's language (default BuildConfig.DEFAULT_LOCALE) and applies it to contexts, so the
 * app shows that language rather than the system one.
 */
public class LocaleManager {
    private static final String PREF_LANGUAGE = "app_language";

    private final SharedPreferences mPrefs;

    public LocaleManager(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getLanguage(Context context) {
        return getLanguage(PreferenceManager.getDefaultSharedPreferences(context));
    }

    private static String getLanguage(SharedPreferences prefs) {
        // With nothing stored, the build's default language is used.
        return prefs.getString(PREF_LANGUAGE, BuildConfig.DEFAULT_LOCALE);
    }

    /**
     * Updates the resources of the given context in place and returns a context configured for
     * the language, for attachBaseContext.
     */
    @SuppressWarnings("deprecation")
    public Context setLocale(Context context) {
        // Only a language code is given, so the locale has no country.
        Locale locale = new Locale(getLanguage(mPrefs));
        // The process default also drives default-locale formatting elsewhere, such as currency
        // formats.
        Locale.setDefault(locale);

        Resources res = context.getResources();
        // A copy, so the context's current configuration stays as it was until updateConfiguration
        // applies the new one.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }
}
