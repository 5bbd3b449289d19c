/*
 * Holds the shared string keys for intent extras and stored tour data, some numeric limits, two
 * action names and a table from language codes to flag drawables. The key strings are the only
 * link between the code that puts a value and the code that reads it. Changing one means values
 * sent or saved under the old string are no longer found.
 */
package com.cynovik.guide;

import java.util.HashMap;

public final class Constants {
    public static final String EXTRA_DISABLE_NAV_UP = "extra_disable_nav_up";

    public static final String EXTRA_MARKER = "com.cynovik.guide.extra.marker";

    /**
     * AboutActivity reads this extra as a class name and loads it with Class.forName to pick its
     * up target.
     */
    public static final String EXTRA_PARENT_ACTIVITY_CLASS = "extra_parent_activity_class";

    public static final String INTENT_NICK_NAME = "extra_nick_name";

    public static final String INTENT_EMAIL = "extra_email";

    public static final String INTENT_POINT_JSON = "com.cynovik.guide.POINT_JSON";

    /**
     * The challenge and treasure keys use the com.cynovik.treasurehunt prefix while others use
     * com.cynovik.guide, so senders and readers must share these constants rather than retype the
     * strings.
     */
    public static final String INTENT_CHALLENGE_SCORE = "com.cynovik.treasurehunt.CHALLENGE_SCORE";

    public static final String INTENT_CHALLENGE_SCORE_PENALTY = "com.cynovik.treasurehunt.CHALLENGE_SCORE_PENALTY";

    public static final String INTENT_CHALLENGE_TIME_PENALTY = "com.cynovik.treasurehunt.CHALLENGE_TIME_PENALTY";

    public static final String INTENT_CHALLENGE_TEMPLATE = "com.cynovik.guide.intent.CHALLENGE_TEMPLATE";

    public static final String INTENT_CHALLENGE_REWARD_ITEM_RES =
            "com.cynovik.treasurehunt.CHALLENGE_REWARD_ITEM_RES";

    /**
     * The three keys after this one are grouped under the same locale-tour prefix and must stay
     * identical wherever that data is written and read back.
     */
    public static final String LOCALE_TOUR_DATA_PREF = "LocaleTourStopPoint";

    public static final String LOCALE_TOUR_DATA_STOP_POINT = "StopPoint";

    public static final String LOCALE_TOUR_DATA_GPS_MODE = "GPSMode";

    public static final String LOCALE_TOUR_DATA_PIN_USAGE = "pin_usage";

    public static final int MAP_EXTRA_MINIMUM_ZOOM = 10;

    public static final int MAP_EXTRA_MAXIMUM_SPAN = 25000;

    public static final String INTENT_ID = "com.cynovik.guide.id";

    public static final String INTENT_TITLE = "com.cynovik.guide.title";

    public static final String INTENT_LOCALE = "com.cynovik.guide.locale";

    public static final String INTENT_CATEGORY_IDS = "com.cynovik.guide.category_ids";

    public static final String INTENT_CATEGORY_ID = "com.cynovik.guide.category_id";

    /**
     * These three keys, like the extra_ keys above, have short unprefixed values, so the same name
     * put by other code into one intent would overwrite them.
     */
    public static final String INTENT_GUIDE_ID = "extra_guide_id";

    public static final String INTENT_GUIDE_LOCALE = "extra_guide_locale";

    public static final String INTENT_GUIDE_ROOT_FOLDER = "extra_root_folder";

    /**
     * BuildConfig.SERVER_PATH is a compile-time constant string, so this value is inlined into
     * every class that uses it and follows the build flavour only when they are recompiled.
     */
    public static final String SERVER_PATH = BuildConfig.SERVER_PATH;

    /**
     * A literal that equals BuildConfig.APPLICATION_ID in this build; it is not derived from it,
     * so another flavour keeps this same value.
     */
    public static final String PACKAGE_NAME = "com.cynovik.guide.thingvellir";

    public static final String INTENT_TREASURE_ID = "com.cynovik.treasurehunt.TREASURE_ID";

    public static final String INTENT_GAME_ID = "com.cynovik.treasurehunt.GAME_ID";

    public static final String INTENT_GAME_CODE = "com.cynovik.treasurehunt.GAME_CODE";

    public static final String INTENT_GAME_LOCALE = "com.cynovik.treasurehunt.GAME_LOCALE";

    public static final String INTENT_TREASURE_LATITUDE =
            "com.cynovik.treasurehunt.TREASURE_LATITUDE";

    public static final String INTENT_TREASURE_LONGITUDE =
            "com.cynovik.treasurehunt.TREASURE_LONGITUDE";

    public static final String INTENT_USER_TEAM_ID = "com.cynovik.treasurehunt.USER_TEAM_ID";

    public static final String INTENT_TREASURE_SCORE = "com.cynovik.treasurehunt.TREASURE_SCORE";

    public static final String INTENT_TREASURE_TOTAL_SCORE =
            "com.cynovik.treasurehunt.TREASURE_TOTAL_SCORE";

    public static final String INTENT_USER_TEAM_SCORE =
            "com.cynovik.treasurehunt.USER_TEAM_SCORE";

    public static final String INTENT_USER_TEAM_GAME_DURATION =
            "com.cynovik.treasurehunt.USER_TEAM_GAME_DURATION";

    public static final String INTENT_TREASURE_SUBTITLE =
            "com.cynovik.treasurehunt.TREASURE_SUBTITLE";

    public static final String INTENT_TREASURE_IMAGE = "com.cynovik.treasurehunt.TREASURE_IMAGE";

    public static final String INTENT_TREASURE_AUDIO = "com.cynovik.treasurehunt.TREASURE_AUDIO";

    public static final String INTENT_TREASURE_AUTO_PLAY_AUDIO =
            "com.cynovik.treasurehunt.TREASURE_AUTO_PLAY_AUDIO";

    public static final String INTENT_TREASURE_PAGE = "com.cynovik.treasurehunt.TREASURE_PAGE";

    public static final String INTENT_TREASURE_CHALLENGE_NUMBER =
            "com.cynovik.treasurehunt.TREASURE_CHALLENGE_NUMBER";

    public static final String INTENT_TREASURE_CHALLENGE_UNFINISHED =
            "com.cynovik.treasurehunt.TREASURE_CHALLENGE_UNFINISHED";

    public static final String INTENT_TREASURE_TITLE =
            "com.cynovik.treasurehunt.TREASURE_TITLE";

    public static final String INTENT_GAME_STATUS =
            "com.cynovik.treasurehunt.GAME_STATUS";

    public static final String INTENT_GAME_INSTANCE_ID =
            "com.cynovik.treasurehunt.GAME_INSTANCE_ID";

    public static final String INTENT_GAME_OVER_MESSAGE =
            "com.cynovik.treasurehunt.GAME_OVER_MESSAGE";

    public static final String INTENT_GAME_JOINED_TEAMS =
            "com.cynovik.treasurehunt.JOINED_TEAMS";

    public static final String INTENT_USER_PLAYER_ID =
            "com.cynovik.treasurehunt.USER_PLAYER_ID";

    public static final String INTENT_USER_TEAM_START_TIME =
            "com.cynovik.treasurehunt.USER_TEAM_START_TIME";

    public static final String INTENT_IS_ORGANIZER =
            "com.cynovik.treasurehunt.IS_ORGANIZER";

    public static final int MAX_DISTANCE = 10;

    /**
     * Custom action names; a component is matched only if its intent filter declares exactly the
     * same string.
     */
    public static final String INTENT_ACTION_CYNOVIK_LOGIN = "com.cynovik.intent.action.LOGIN";

    public static final String INTENT_ACTION_CYNOVIK_MAIN = "com.cynovik.intent.action.MAIN";


    /**
     * Maps a code to a drawable resource id and is filled once by the static block when the class
     * loads. The capacity of 20 gives a 32-slot table with a threshold of 24, so the 25th put
     * below triggers one resize. A code that is absent makes get return null, and unboxing that to
     * int throws.
     */
    public static final HashMap<String, Integer> FLAG_IMAGES = new HashMap<>(20);

    static {
        // Keys must match the strings that callers look up exactly. Some, like "dk", "jp" and
        // "se", differ from the ISO 639 codes that Locale.getLanguage returns for those languages
        // ("da", "ja", "sv").
        FLAG_IMAGES.put("dk", R.drawable.dk);
        FLAG_IMAGES.put("en", R.drawable.en);
        FLAG_IMAGES.put("et", R.drawable.et);
        FLAG_IMAGES.put("de", R.drawable.de);
        FLAG_IMAGES.put("is", R.drawable.is);
        FLAG_IMAGES.put("it", R.drawable.it);
        FLAG_IMAGES.put("fi", R.drawable.fi);
        FLAG_IMAGES.put("fr", R.drawable.fr);
        FLAG_IMAGES.put("jp", R.drawable.jp);
        FLAG_IMAGES.put("no", R.drawable.no);
        FLAG_IMAGES.put("ru", R.drawable.ru);
        FLAG_IMAGES.put("es", R.drawable.es);
        FLAG_IMAGES.put("se", R.drawable.se);
        FLAG_IMAGES.put("lv", R.drawable.lv);
        FLAG_IMAGES.put("fo", R.drawable.fo);
        FLAG_IMAGES.put("nl", R.drawable.nl);
        FLAG_IMAGES.put("lu", R.drawable.lu);
        FLAG_IMAGES.put("pt", R.drawable.pt);
        FLAG_IMAGES.put("sl", R.drawable.sl);
        FLAG_IMAGES.put("eo", R.drawable.eo);
        FLAG_IMAGES.put("zh", R.drawable.zh);
        FLAG_IMAGES.put("ko", R.drawable.ko);
        // Lookup is a case-sensitive exact string match, so "sgn-de" would not find this entry.
        FLAG_IMAGES.put("sgn-DE", R.drawable.sl2);
        FLAG_IMAGES.put("tr", R.drawable.tr);
        // Like "sgn-DE", this key is a longer tag rather than a plain language code and matches
        // only this exact spelling.
        FLAG_IMAGES.put("visual-de", R.drawable.visual_de);
    }
}
