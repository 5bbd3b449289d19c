/*
 * Holds the string keys, status values and preference keys used across the SDK, plus two negative
 * integer category markers, all as static final constants in a final class.
 */
package com.cynovik.sdk.core;

/**
 * Every field is a primitive or String set from a literal, so Java inlines each value into the
 * code that uses it at compile time; changing a value here only takes effect in callers that are
 * rebuilt.
 */
public final class Constants {

    /**
     * Both category markers are negative, GAME_CATEGORY being -2 and TOUR_CATEGORY -1, so neither
     * can clash with the other or with any zero-or-positive category number.
     */
    public static final int GAME_CATEGORY = -2;
    public static final int TOUR_CATEGORY = -1;

    /**
     * The NAME_ keys are matched as exact, case-sensitive strings. Several share a value with a
     * PLIST_KEY_ constant below ("title", "id", "description", "score"), so on one map either
     * constant reads the same entry.
     */
    public static final String NAME_TITLE = "title";
    public static final String NAME_ID = "id";
    public static final String NAME_AUDIO = "audio";
    public static final String NAME_DESCRIPTION = "description";
    public static final String NAME_UUID = "uuid";
    public static final String NAME_MAJOR = "major";
    public static final String NAME_MINOR = "minor";
    public static final String NAME_PROXIMITY = "proximity";
    /**
     * Three of the four area keys contain "_image_" in their value, but NAME_ACTIVATION_AREA is
     * just "activation_area"; search by the literal value, not by the constant name.
     */
    public static final String NAME_ACTIVE_AREA = "active_image_area";
    public static final String NAME_INACTIVE_AREA = "inactive_image_area";
    public static final String NAME_ACTIVATION_AREA = "activation_area";
    public static final String NAME_COMPLETED_AREA = "completed_image_area";
    public static final String NAME_ACTIVE_IMAGE = "active_image";
    public static final String NAME_INACTIVE_IMAGE = "inactive_image";
    public static final String NAME_COMPLETED_IMAGE = "completed_image";
    public static final String NAME_AR_ASSET = "ar_asset";
    public static final String NAME_AR_ASSET_SCALE = "ar_asset_scale";
    public static final String NAME_RELATED_BEACONS = "related_beacons";
    public static final String NAME_PAGE = "page";
    public static final String NAME_AUTO_PLAY_AUDIO = "auto_play_audio";
    public static final String NAME_AUTO_POPUP_CONTENT = "auto_popup_content";
    public static final String NAME_CHALLENGES = "challenges";
    public static final String NAME_LOCKED = "locked";
    public static final String NAME_SCORE = "score";
    public static final String NAME_NUMBER_PAD = "number_pad";
    public static final String NAME_CUSTOM_PIN_ID = "custom_pin_id";
    public static final String NAME_SHOW_DIALPAD_FIRST = "show_dialpad_first";
    public static final String NAME_USE_ONLINE_SCOREBOARD = "use_online_scoreboard";
    public static final String NAME_IS_TEST = "is_test";
    public static final String NAME_GAME_OVER_TITLE = "game_over_title";
    public static final String NAME_GAME_OVER_SUBTITLE = "game_over_subtitle";
    /**
     * Holds the literal "expiration_time"; nothing in this class fixes its unit or format.
     */
    public static final String NAME_EXPIRATION_TIME = "expiration_time";

    /**
     * The PLIST_KEY_ group is also plain string keys. The constant name and the value usually
     * match after lower-casing, but a few differ, so check the value before relying on the name.
     */
    public static final String PLIST_KEY_TITLE = "title";
    public static final String PLIST_KEY_SUBTITLE = "subtitle";
    public static final String PLIST_KEY_NAME = "name";
    public static final String PLIST_KEY_PRICE = "price";
    public static final String PLIST_KEY_CURRENCY = "currency";
    public static final String PLIST_KEY_DESCRIPTION = "description";
    public static final String PLIST_KEY_REVISION = "revision";
    public static final String PLIST_KEY_IMAGE = "image";
    public static final String PLIST_KEY_THUMB_IMAGE = "thumb_image";
    public static final String PLIST_KEY_PARENT = "parent";
    public static final String PLIST_KEY_TYPE = "type";
    public static final String PLIST_KEY_ID = "id";
    public static final String PLIST_KEY_DISPLAY_TYPE = "display_type";
    public static final String PLIST_KEY_IS_POI = "is_poi";
    public static final String PLIST_KEY_SHOW_IN_CATALOG = "show_in_catalog";
    public static final String PLIST_KEY_LANGUAGE_CODE = "language_code";
    public static final String PLIST_KEY_PRODUCT_ID = "product_id";
    public static final String PLIST_KEY_URL = "url";
    public static final String PLIST_KEY_INDEX_PAGE = "index_page";
    public static final String PLIST_KEY_UNIQUE_NAME = "unique_name";
    public static final String PLIST_KEY_WEIGHT = "weight";
    public static final String PLIST_KEY_CUSTOM_IMAGE = "custom_image";
    public static final String PLIST_KEY_IMAGE_WIDTH = "image_width";
    public static final String PLIST_KEY_IMAGE_HEIGHT = "image_height";
    public static final String PLIST_KEY_CATEGORY = "category";
    public static final String PLIST_KEY_IS_FREE = "is_free";
    public static final String PLIST_KEY_LOCATION_DETECTION_METHOD = "location_detection_method";
    public static final String PLIST_KEY_SHOW_ON_TOP = "show_on_top";
    public static final String PLIST_KEY_ROUTE_COLOR = "route_color";
    public static final String PLIST_KEY_FULL_WIDTH = "full_width";
    public static final String PLIST_KEY_TEST_CODE = "test_code";
    public static final String PLIST_KEY_SPONSORS = "sponsors";
    public static final String PLIST_KEY_LOCALES = "locales";
    public static final String PLIST_KEY_OFFLINE = "offline";
    public static final String PLIST_KEY_CHECKSUM = "checksum";
    public static final String PLIST_KEY_TOUR_CATEGORY = "tour_category";
    public static final String PLIST_KEY_NEEDS_LOGIN = "needs_login";
    public static final String PLIST_KEY_LOGIN_DISCLAIMER = "login_disclaimer";
    public static final String PLIST_KEY_CHALLENGES_COUNT = "challenges_count";

    /**
     * Position and audio keys; "radius" here and "activation_radius" further down are separate
     * keys, and one never falls back to the other.
     */
    public static final String PLIST_KEY_LATITUDE = "latitude";
    public static final String PLIST_KEY_LONGITUDE = "longitude";
    public static final String PLIST_KEY_DIRECTION = "direction";
    public static final String PLIST_KEY_AUDIO_URL = "audio_url";
    public static final String PLIST_KEY_RADIUS = "radius";

    /**
     * Keys for an edge record: two endpoint keys plus a type key, kept apart from the location
     * keys above.
     */
    public static final String PLIST_KEY_FROM_NODE = "from_node";
    public static final String PLIST_KEY_TO_NODE = "to_node";
    public static final String PLIST_KEY_EDGE_TYPE = "edge_type";

    /**
     * Game keys. PLIST_KEY_SCORE repeats the value of NAME_SCORE ("score"), so both constants
     * address the same entry on one map.
     */
    public static final String PLIST_KEY_GAME_ID = "game_id";
    public static final String PLIST_KEY_GAME_DURATION = "game_duration";
    public static final String PLIST_KEY_LOCALE_GAME = "locale_game";
    public static final String PLIST_KEY_SCORE = "score";
    public static final String PLIST_KEY_ALTITUDE = "altitude";
    public static final String PLIST_KEY_POINT = "point";
    public static final String PLIST_KEY_CLUE_SUBTITLE = "clue_subtitle";
    public static final String PLIST_KEY_CLUE_TITLE = "clue_title";
    public static final String PLIST_KEY_CLUE_AUDIO = "clue_audio";
    public static final String PLIST_KEY_WAYPOINT_COUNT = "waypoint_count";
    public static final String PLIST_KEY_ACTIVATION_RADIUS = "activation_radius";
    public static final String PLIST_KEY_TIME_PENALTY = "time_penalty";

    /**
     * PLIST_KEY_FINISHED maps to "has_finished", not "finished", and PLIST_KEY_START_TIME
     * ("start_time") is a different key from PLIST_KEY_INSTANCE_START_TIME
     * ("instance_start_time").
     */
    public static final String PLIST_KEY_INSTANCE_START_TIME = "instance_start_time";
    public static final String PLIST_KEY_INSTANCE_DURATION = "instance_duration";
    public static final String PLIST_KEY_IS_ORGANIZER = "is_organizer";
    public static final String PLIST_KEY_START_TIME = "start_time";
    public static final String PLIST_KEY_FINISHED = "has_finished";
    public static final String PLIST_KEY_GAME_STATUS = "game_status";
    public static final String PLIST_KEY_IMAGE_FILE_PATH = "image_file_path";
    public static final String PLIST_KEY_BEACONS = "beacons";

    public static final String PLIST_KEY_ORIGINAL_PRODUCT_ID = "original_product_id";
    public static final String PLIST_KEY_PLAYING_SOLO = "playing_solo";
    public static final String PLIST_KEY_TEAM_SCORE = "team_score";
    public static final String PLIST_KEY_FOUND_TREASURES = "found_treasures";
    public static final String PLIST_KEY_SCORE_ADJUSTMENT = "score_adjustment";
    public static final String PLIST_KEY_DOWNLOAD_SIZES = "download_sizes";
    public static final String PLIST_KEY_JOINED_TEAMS = "joined_teams";
    /**
     * The value is only "route"; the "TOUR_" in the constant name does not appear in the key
     * itself.
     */
    public static final String PLIST_KEY_TOUR_ROUTE = "route";
    public static final String PLIST_KEY_LOCATION_NAME = "location_name";
    public static final String PLIST_KEY_PLAYER_ID = "player_id";
    public static final String PLIST_KEY_STATUS_CODE = "status_code";
    public static final String PLIST_KEY_TEMPLATE_ID = "template_id";

    /**
     * Status values are upper-case with underscores and compared as exact strings, so "success" in
     * lower case would not match STATUS_CODE_SUCCESS.
     */
    public static final String STATUS_CODE_INVALID_CODE = "INVALID_CODE";
    public static final String STATUS_CODE_ONGOING = "ONGOING";
    public static final String STATUS_CODE_NOT_STARTED = "NOT_STARTED";
    public static final String STATUS_CODE_SUCCESS = "SUCCESS";
    public static final String STATUS_CODE_FINISHED = "FINISHED";
    public static final String STATUS_CODE_REJOIN_GAME = "REJOIN_GAME";
    public static final String STATUS_CODE_WAIT_GAME = "WAIT_GAME";


    /**
     * The two preference keys use different styles ("CatalogRevision" and "blog_revision"). Stored
     * values are found by exact key, so renaming either string leaves anything already saved under
     * the old key unread.
     */
    public static final String PREF_CATALOG_REVISION = "CatalogRevision";
    public static final String PREF_BLOG_REVISION = "blog_revision";
}
