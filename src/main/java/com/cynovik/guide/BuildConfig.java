package com.cynovik.guide;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean DEBUG_MODE = DEBUG;
  public static final boolean DEBUG_TILE = false;
  public static final String APPLICATION_ID = "com.cynovik.guide.thingvellir";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "thingvellirBotoxNopay";
  public static final String FLAVOR_brand = "thingvellir";
  public static final String FLAVOR_payment = "nopay";
  public static final String FLAVOR_ui = "botox";
  public static final String CATALOG_NAME = "thingvellir";
  public static final int VERSION_CODE = 965;
  public static final String VERSION_NAME = "5.0.0";

  public static final boolean USE_BEACON_PROXIMITY = true;

  // user configure
  public static final String DEFAULT_LOCALE = "en";
  public static final String PAYMENT_STORE = "nopay_cynovik_live";
  public static final boolean ENABLE_ROUTING = false;
  public static final String APP_BUNDLE = "cynovik.guide.thingvellir";
  public static final float DEFAULT_ZOOM_FOR_TRACKING = 12.6f;
  public static final String SERVER_PATH = "https://cms.cynovik.com";
  public static final String APP_URL = "http://www.thingvellir.is";
  public static final boolean SHOW_CHAT = false;
  public static final boolean ENABLE_HUMAN_GUIDE = false;
  public static final boolean ENABLE_PLAY_SOLO = false;
  public static final String WEATHER_SERVICE = "is";
  public static final String WEATHER_STATION = "1596";
  public static final String CONTACT_EMAIL = null;
  public static final String CONTACT_PHONE = null;
  public static final boolean  SHOW_REDEEM = true;
  public static final boolean  SHOW_REDEEM_AT_BOTTOM = false;
  public static final boolean IMMERSIVE_MODE = false;
  public static final boolean UI_USE_MAP_FRONTPAGE = false;
  public static final boolean DEFAULT_SHOW_MARKERS = false;
  public static final boolean AUTO_DOWNLOAD = false;
  public static final String INTRO_IMAGE = "intro_picture.jpg";
  public static final String INTRO_VIDEO = null;
  public static final boolean SAVE_INDOOR_AUDIO_PROGRESS = true;
  public static final boolean SHOW_APP_REVIEW = false;
  public static final boolean SHOW_FACEBOOK_SHARE = true;
  public static final boolean SHOW_GAME_NAME_ONLY_IN_TITLE = true;
  public static final boolean ENABLE_VIBRATE = true;
  public static final boolean SHOW_NICK_NAME_DIALOG = true;
  public static final boolean ENABLE_TRACK = true;
  public static final boolean RESTORE_INDOOR_PROGRESS = true;
  public static final boolean SHOW_FLOOR_NAME_IN_NAVBAR = false;
  public static final boolean SHOW_RESET_DIALOG_BEFORE_GAME = false;
  public static final boolean LOGIN_BEFORE_GAME = false;
  public static final boolean ENABLE_DIRECTIONS = true;
  public static final int SCALE_OSM_MAP = 0;
  public static final boolean CLOSE_TREASURE_AFTER_CHALLENGE = true;
  public static final boolean USE_DEFAULT_ANNOUNCEMENT = false;
  public static final boolean USE_NEW_GUIDE_DETAIL = true;
  public static final boolean ENABLE_ZOOM_FLOOR_MAP = true;
  public static final boolean HIDE_GOOGLE_MAP_IN_CUSTOM_MAP = false;
  public static final boolean HIDE_MENU_IN_TOUR = true;
  public static final boolean SHOW_HYBRID_MAP_DEFAULT = false;
  public static final boolean AUTO_SHOW_DETAIL = false;
  public static final boolean AUTO_POPUP_WAYPOINT_GALLERY = true;
  public static final boolean AUTO_SWITCH_BACK_FLOOR = false;
}
