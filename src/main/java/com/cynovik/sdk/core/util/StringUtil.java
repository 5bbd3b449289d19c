/*
 * Locale-aware string comparison and integer-list parsing helpers; compareIgnoreCase shares one
 * cached Collator that createCollator rebuilds whenever LfyMaster's default locale changes.
 */
package com.cynovik.sdk.core.util;

import android.util.Log;

import com.cynovik.sdk.core.LfyMaster;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {
    private static Collator sCollator;
    private static String locale;

    /**
     * Synchronized because the cached collator and its locale are shared static state; a failed
     * lookup is reported and falls back to the collator for the JVM default locale, and PRIMARY
     * strength makes comparisons ignore case and accent differences.
     */
    private static synchronized Collator createCollator() {
        String defaultLocale = LfyMaster.getInstance().getDefaultLocale();
        if (sCollator == null || !StringUtils.equals(locale, defaultLocale)) {
            locale = defaultLocale;
            try {
                sCollator = Collator.getInstance(Locale.forLanguageTag(defaultLocale));
            } catch (Exception e) {
                LfyMaster.getInstance().getErrorHandler().onError("create collator using " + defaultLocale + " failed", e);
                Log.e("StringUtil", "create collator using " + defaultLocale + " failed", e);
                sCollator = Collator.getInstance();
            }
            sCollator.setStrength(Collator.PRIMARY);
        }

        return sCollator;
    }

    public static int compareIgnoreCase(String string1, String string2) {
        // Null sorts before any string, and two nulls compare equal.
        if (string1 == null && string2 == null) {
            return 0;
        } else if (string1 == null) {
            return -1;
        } else if (string2 == null) {
            return 1;
        } else {
            Collator collator = createCollator();
            return collator.compare(string1.toLowerCase(), string2.toLowerCase());
        }
    }

    public static ArrayList<Integer> splitToIntArray(String source, String delim) {
        ArrayList<Integer> result = new ArrayList<>();
        if (StringUtils.isNotBlank(source)) {
            // delim is a regular expression; tokens that are not integers are logged and skipped,
            // so "1,x,3" with "," gives [1, 3], and a blank source gives an empty list.
            String[] integerStrings = source.split(delim);
            for (String integerString : integerStrings) {
                try {
                    result.add(Integer.parseInt(integerString));
                } catch (NumberFormatException e) {
                    Log.e("StringUtil", "splitToIntArray failed", e);
                }
            }
        }
        return result;
    }
}
