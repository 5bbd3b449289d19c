/*
 * Parses a guide's plist dictionary once, in the constructor, into title, audio, locale, map,
 * route, game-over texts and coupons; after that the getters return the stored values. Subclasses
 * supply getGuideRoot, which getAudio and getTourMapUrl use to turn stored relative names into
 * files. The map comes from one of two sources: a custom_map dictionary with a picture, pixel size
 * and two corner coordinates, or else an osm_file name. In the osm_file case isOSM becomes true
 * and the size and corner fields stay unset. Coupons are built last because they need the locale
 * code read at the start.
 */
package com.cynovik.sdk.core.model;

import android.graphics.Color;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class Guide {

    private static final String TAG = Guide.class.getSimpleName();

    /**
     * Base folder that relative audio and map names are resolved against; it is called on each
     * getAudio and getTourMapUrl call, not in the constructor.
     */
    protected abstract File getGuideRoot();

    private static final String PLIST_KEY_TITLE = "title";
    private static final String PLIST_KEY_SUBTITLE = "subtitle";
    private static final String PLIST_KEY_AUDIO = "audio";
    private static final String PLIST_KEY_LOCALE_CODE = "language_code";
    private static final String PLIST_KEY_TOUR_MAP_URL = "map_url";
    private static final String PLIST_KEY_OSM_FILE = "osm_file";
    private static final String PLIST_KEY_TOUR_MAP_SIZE = "map_resolution";
    private static final String PLIST_KEY_TOUR_MAP_TOPLEFT = "map_top_left_coordinate";
    private static final String PLIST_KEY_TOUR_MAP_BOTTOMRIGHT = "map_bottom_right_coordinate";
    private static final String PLIST_KEY_CUSTOM_MAP = "custom_map";
    private static final String PLIST_KEY_TOUR_ROUTE = "route";
    private static final String PLIST_KEY_SHOW_MAP_MARKER = "show_map_marker";
    private static final String NAME_PLAY_INTRO_AUDIO_IN_TOUR = "play_intro_audio_in_tour";
    private static final String NAME_DISABLE_LOCATION_DETECTION = "disable_location_detection";

    /**
     * Title for the simulation
     */
    private String mTitle;

    /**
     * Subtitle for the simulation
     */
    private String mSubtitle;

    /**
     * Intro Audio File
     */
    private String mAudio;

    /**
     * Locale Code
     */
    private String mLocaleCode;

    /**
     * Show Map Marker
     */
    private boolean mShowMapMarker;

    /**
     * Play intro audio when entering tour
     */
    private boolean mPlayIntroAudioInTour;

    /**
     * Disable location detection
     */
    private boolean mDisableLocationDetection;

    /**
     * Set to true only in the constructor's branch where no custom_map dictionary exists.
     */
    private boolean mIsOSM = false;

    /**
     * Holds either a custom map name prefixed with "/android-" or the raw osm_file value, and is
     * null when neither is given; being final, it is assigned in exactly one constructor branch.
     */
    private final String mTourMapUrl;

    /**
     * Size of the tour overview map
     */
    private int mTourMapWidth;
    private int mTourMapHeight;
    /**
     * Coordinate of the top left corner of the tour map
     */
    private Coordinate mTourMapTopLeftPosition;
    /**
     * Coordinate of the bottom right corner of the tour map
     */
    private Coordinate mTourMapBottomRightPosition;


    /**
     * Null when the plist has no route or a blank one; otherwise it holds one coordinate per
     * space-separated token.
     */
    private Coordinate[] mTourPath;

    /**
     * Default route colour, replaced only when a route has at least one point and route_color
     * parses.
     */
    private int mPathColor = Color.parseColor("#279AC6");

    private String mGameOverTitle;
    private String mGameOverSubtitle;

    private List<Coupon> mCoupons;

    public Guide(String projectId, PListDict guideInfo) {
        mTitle = PListUtils.getStringOrNull(guideInfo, PLIST_KEY_TITLE);
        mSubtitle = PListUtils.getStringOrNull(guideInfo, PLIST_KEY_SUBTITLE);
        mAudio = PListUtils.getStringOrNull(guideInfo, PLIST_KEY_AUDIO);
        mLocaleCode = PListUtils.getStringOrNull(guideInfo, PLIST_KEY_LOCALE_CODE);
        // When these keys are absent, marker display and intro-audio playback default to on and
        // location detection defaults to off.
        mShowMapMarker = PListUtils.getBooleanWithDefault(guideInfo, PLIST_KEY_SHOW_MAP_MARKER, true);
        mPlayIntroAudioInTour = PListUtils.getBooleanWithDefault(guideInfo, NAME_PLAY_INTRO_AUDIO_IN_TOUR, true);
        mDisableLocationDetection = PListUtils.getBooleanWithDefault(guideInfo, NAME_DISABLE_LOCATION_DETECTION, false);

        // The cast throws ClassCastException if custom_map holds something other than a
        // dictionary. Inside the branch all four map keys must be present, since getValue is
        // called on each without a null check.
        PListDict mapInfo = (PListDict) guideInfo.getConfigurationObject(PLIST_KEY_CUSTOM_MAP);
        if(mapInfo != null) {
            // The map name is stored with a "/android-" prefix, e.g. "map.png" becomes
            // "/android-map.png", which is later joined onto the guide root.
            mTourMapUrl = "/android-" + mapInfo.getConfiguration(PLIST_KEY_TOUR_MAP_URL).getValue();
            initMapSize(mapInfo.getConfiguration(PLIST_KEY_TOUR_MAP_SIZE).getValue());
            mTourMapTopLeftPosition = getPoint(mapInfo.getConfiguration(PLIST_KEY_TOUR_MAP_TOPLEFT).getValue());
            mTourMapBottomRightPosition = getPoint(mapInfo.getConfiguration(PLIST_KEY_TOUR_MAP_BOTTOMRIGHT).getValue());
        } else {
            // Without a custom map the guide falls back to an OSM file; mTourMapUrl may end up
            // null, and getTourMapUrl then returns null.
            PListString osmFile = guideInfo.getConfiguration(PLIST_KEY_OSM_FILE);
            mTourMapUrl = osmFile != null ? osmFile.getValue() : null;
            mIsOSM = true;
        }

        PListString route = guideInfo.getConfiguration(PLIST_KEY_TOUR_ROUTE);
        if (route != null && StringUtils.isNotBlank(route.getValue())) {
            // Each space-separated token becomes one Coordinate through its string constructor,
            // e.g. three tokens give a three-point path.
            String[] coordinateStrings = route.getValue().split(" ");
            mTourPath = new Coordinate[coordinateStrings.length];

            int pathLength = mTourPath.length;
            for (int i = 0; i < pathLength; i++) {
                mTourPath[i] = new Coordinate(coordinateStrings[i]);
            }
            // pathLength is at least 1 here because a non-blank string always splits into at least
            // one token. An unparsable colour is printed via printStackTrace and the default is
            // kept.
            if (pathLength != 0 && guideInfo.containsKey("route_color")) {
                try {
                    mPathColor = Color.parseColor(PListUtils.getStringOrNull(guideInfo, "route_color"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        mGameOverTitle = PListUtils.getStringOrNull(guideInfo, "game_over_title");
        mGameOverSubtitle = PListUtils.getStringOrNull(guideInfo, "game_over_subtitle");

        // Runs last because coupon construction reads mLocaleCode, which is set earlier.
        initCoupons(projectId, guideInfo);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public File getAudio() {
        // Null for a missing or empty audio name; otherwise the name is resolved under the guide
        // root without checking that the file exists.
        return StringUtils.isNotEmpty(mAudio) ? new File(getGuideRoot(), mAudio) : null;
    }

    public String getLocaleCode() {
        return mLocaleCode;
    }

    public String getTourMapUrl() {
        // Joins the stored name onto the guide root; java.io.File treats a leading slash in the
        // child as part of the path, so "/android-map.png" lands inside the root.
        return StringUtils.isNotEmpty(mTourMapUrl) ? new File(getGuideRoot(), mTourMapUrl).getAbsolutePath() : null;
    }

    public boolean isOSM() {
        return mIsOSM;
    }

    /**
     * Stays 0 for an OSM guide, because initMapSize only runs for a custom map.
     */
    public int getTourMapWidth() {
        return mTourMapWidth;
    }

    public void setTourMapWidth(int mTourMapSize) {
        this.mTourMapWidth = mTourMapSize;
    }

    public int getTourMapHeight() {
        return mTourMapHeight;
    }

    public void setTourMapHeight(int mTourMapSizeY) {
        this.mTourMapHeight = mTourMapSizeY;
    }

    public Coordinate getTourMapTopLeftPosition() {
        return mTourMapTopLeftPosition;
    }

    public Coordinate getTourMapBottomRightPosition() {
        return mTourMapBottomRightPosition;
    }

    public boolean isShowMapMarker() {
        return mShowMapMarker;
    }

    public boolean isPlayIntroAudioInTour() {
        return mPlayIntroAudioInTour;
    }

    public boolean isDisableLocationDetection() {
        return mDisableLocationDetection;
    }

    /**
     * Expects "width,height" with optional spaces, e.g. "1024, 768" gives width 1024 and height
     * 768; a missing comma or a non-number throws from the array access or parseInt.
     */
    private void initMapSize(String mapSizeStr) {
        mapSizeStr = mapSizeStr.replace(" ", "");
        String[] strArr = mapSizeStr.split(",");
        mTourMapWidth = Integer.parseInt(strArr[0]);
        mTourMapHeight = Integer.parseInt(strArr[1]);
    }

    /**
     * Parses "a, b" into the first two Coordinate arguments, e.g. "48.1, 11.5" gives 48.1 and
     * 11.5, with 0 as the third argument.
     */
    private static Coordinate getPoint(String coordinate) {
        coordinate = coordinate.replace(" ", "");
        String[] arr = coordinate.split(",");

        return new Coordinate(Double.parseDouble(arr[0]), Double.parseDouble(arr[1]), 0);

    }

    public Coordinate[] getTourPath() {
        return mTourPath;
    }

    public int getPathColor() {
        return mPathColor;
    }

    public String getGameOverTitle() {
        return mGameOverTitle;
    }

    public String getGameOverSubtitle() {
        return mGameOverSubtitle;
    }

    public List<Coupon> getCoupons() {
        return mCoupons;
    }

    private void initCoupons(String projectId, PListDict guideInfo) {
        // When coupons is absent, mCoupons stays null, so getCoupons returns null rather than an
        // empty list; every element must be a dictionary or the cast throws.
        PListArray couponArray = (PListArray) guideInfo.getConfigurationObject("coupons");
        if (couponArray != null) {
            mCoupons = new ArrayList<Coupon>(couponArray.size());
            for (PListObject couponObject : couponArray) {
                mCoupons.add(new Coupon((PListDict) couponObject, projectId, mLocaleCode));
            }
        }
    }
}
