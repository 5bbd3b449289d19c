/*
 * Builds one treasure station of a game from a plist dictionary. The id, radius, score,
 * coordinates and archtype are read as required values, and the other keys fall back to defaults.
 * Its challenges and waypoint beacons are parsed from nested arrays, and the location detection
 * method is read only when beacons exist. Routes start empty and are attached later through
 * addRoute, keyed by route id. Callers use checkPosition to test whether a player reached it,
 * getPinImage to find the map pin file, and getJson for a flat JSON copy; equality and hashing go
 * by id alone.
 */
package com.cynovik.sdk.core.model.game;

import android.location.Location;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.LocationDetectionMethod;
import com.cynovik.sdk.core.model.WaypointBeacon;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;
import java.util.Collection;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Treasure implements ChallengeStation {
    public static final String ARCHTYPE_CHEST = "treasure_chest";
    public static final String ARCHTYPE_DIAMOND = "treasure_diamond";
    public static final String ARCHTYPE_BAG = "treasure_bag";
    private static final String PLIST_KEY_TREASURE_ARCHTYPE = "archtype";
    private static final String PLIST_KEY_TREASURE_CHALLENGES = "challenges";
    private static final String PLIST_KEY_TREASURE_LATITUDE = "latitude";
    private static final String PLIST_KEY_TREASURE_LONGITUDE = "longitude";
    private static final String PLIST_KEY_TREASURE_ID = "id";
    private static final String PLIST_KEY_TREASURE_RADIUS = "radius";
    private static final String PLIST_KEY_TREASURE_SCORE = "score";
    private static final String PLIST_KEY_TREASURE_TITLE = "title";
    private static final String PLIST_KEY_TREASURE_SUBTITLE = "subtitle";
    private static final String PLIST_KEY_TREASURE_IMAGE = "image";
    private static final String PLIST_KEY_TREASURE_AUDIO = "audio";
    private static final String PLIST_KEY_PAGE = "page";

    private static PListString EMPTY_STRING = new PListString();
    private static PListString DEFAULT_TITLE = new PListString("");
    private static PListString DEFAULT_SUBTITLE = new PListString("");
    private static final String PLIST_KEY_HIDE_PIN_BEFORE_FOUND = "hide_pin_before_found";
    private final String mGuideId;
    private final String mLocaleCode;
    private String mId;
    private int mScore;
    private String mImageUrl;
    private int mRadius;
    private String mTitle;
    private String mSubtitle;
    private String mArchtype;
    private Coordinate mLocation;
    private boolean mCompleted;
    private String mAudioUrl;
    private boolean mAutoPlayAudio = true;
    private String mPageUrl;
    private boolean mHidePinBeforeFound;
    private int mCustomPinId;
    private TreeMap<String, GameRoute> mRoutes;
    private Challenge[] mChallenges = null;
    private WaypointBeacon[] mBeacons = null;
    private LocationDetectionMethod mLocationDm = LocationDetectionMethod.GPS;

    /**
     * Radius and score go through Integer.parseInt, and latitude and longitude through
     * Float.parseFloat. A non-numeric value for any of these throws NumberFormatException and the
     * treasure is not built, while the optional keys below never stop construction.
     */
    public Treasure(String guideId, String localeCode, PListDict pListTreasure) {
        mGuideId = guideId;
        mLocaleCode = localeCode;
        mId = pListTreasure.getConfiguration(PLIST_KEY_TREASURE_ID).getValue();
        mRadius = Integer.parseInt(pListTreasure.getConfiguration(PLIST_KEY_TREASURE_RADIUS).getValue());
        mScore = Integer.parseInt(pListTreasure.getConfiguration(PLIST_KEY_TREASURE_SCORE).getValue());
        mLocation = new Coordinate(Float.parseFloat(pListTreasure.getConfiguration(PLIST_KEY_TREASURE_LATITUDE).getValue()), Float.parseFloat(
            pListTreasure.getConfiguration(PLIST_KEY_TREASURE_LONGITUDE).getValue()));
        // Only the exact value 1 hides the pin. A missing key gives the default 0 and so false,
        // and a value such as 2 is also false.
        mHidePinBeforeFound = PListUtils.getIntWithDefault(pListTreasure, PLIST_KEY_HIDE_PIN_BEFORE_FOUND, 0) == 1;
        mTitle = pListTreasure.getConfigurationWithDefault(PLIST_KEY_TREASURE_TITLE, DEFAULT_TITLE).getValue();
        mSubtitle = pListTreasure.getConfigurationWithDefault(PLIST_KEY_TREASURE_SUBTITLE, DEFAULT_SUBTITLE).getValue();
        mImageUrl = pListTreasure.getConfigurationWithDefault(PLIST_KEY_TREASURE_IMAGE, EMPTY_STRING).getValue();
        mArchtype = pListTreasure.getConfiguration(PLIST_KEY_TREASURE_ARCHTYPE).getValue();
        PListString audio = pListTreasure.getConfiguration(PLIST_KEY_TREASURE_AUDIO);
        // An empty audio string is treated like a missing key, so getAudio returns null in both
        // cases and callers need only a null check.
        mAudioUrl = audio != null && !audio.getValue().equals("") ?
            audio.getValue() :
            null;
        // The default is 1, so autoplay is on unless the plist holds a value other than 1, for
        // example 0.
        mAutoPlayAudio = PListUtils.getIntWithDefault(pListTreasure, "auto_play_audio", 1) == 1;
        mPageUrl = PListUtils.getStringOrNull(pListTreasure, PLIST_KEY_PAGE);
        // An empty page value becomes null, so getPageUrl returns either null or a non-empty
        // string.
        if (StringUtils.isEmpty(mPageUrl)) {
            mPageUrl = null;
        }
        // 0 means no custom pin, and getPinImage then uses the shared treasure pin folder.
        mCustomPinId = PListUtils.getIntWithDefault(pListTreasure, "custom_pin_id", 0);
        mRoutes = new TreeMap<>();
        createChallenges(pListTreasure.getConfigurationArray(PLIST_KEY_TREASURE_CHALLENGES));
        initBeacons(pListTreasure);
        // The detection method is read only when at least one beacon was parsed; otherwise it
        // stays GPS whatever the plist says. A missing or unknown value, for example "WIFI", also
        // gives GPS.
        if (mBeacons != null && mBeacons.length != 0) {
            String dm = PListUtils.getStringOrNull(pListTreasure, "location_detection_method");
            if (StringUtils.equals(dm, "BOTH")) {
                mLocationDm = LocationDetectionMethod.BOTH;
            } else if (StringUtils.equals(dm, "BEACON")) {
                mLocationDm = LocationDetectionMethod.BEACON;
            } else {
                mLocationDm = LocationDetectionMethod.GPS;
            }
        }
    }

    /**
     * Location.distanceBetween writes the distance in metres into distance[0]. The test is
     * inclusive, so with a radius of 20 a distance of exactly 20.0 counts as inside.
     */
    public boolean checkPosition(Coordinate coordinate) {
        float[] distance = new float[1];
        double latitude = coordinate.latitude;
        double longitude = coordinate.longitude;
        Coordinate location = mLocation;
        Location.distanceBetween(latitude, longitude, location.latitude, location.longitude, distance);
        return distance[0] <= mRadius;
    }

    public Coordinate getLocation() {
        return mLocation;
    }

    public boolean isHidePinBeforeFound() {
        return mHidePinBeforeFound;
    }

    @Override
    public int getScore() {
        return mScore;
    }

    public String getArchtype() {
        return mArchtype;
    }

    public int getRadius() {
        return mRadius;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getImage() {
        return mImageUrl;
    }

    public String getAudio() {
        return mAudioUrl;
    }

    public boolean autoPlayAudio() {
        return mAutoPlayAudio;
    }

    public String getPageUrl() {
        return mPageUrl;
    }

    /**
     * Returns null when no route with that id was added.
     */
    public GameRoute getRoute(String id) {
        return mRoutes.get(id);
    }

    /**
     * TreeMap orders by the id string, so "10" comes before "9".
     */
    public Collection<GameRoute> getRoutes() {
        return mRoutes.values();
    }

    /**
     * A route whose id is already present replaces the earlier one.
     */
    public void addRoute(GameRoute route) {
        mRoutes.put(route.getId(), route);
    }

    @Override
    public Challenge[] getChallenges() {
        return mChallenges;
    }

    public WaypointBeacon[] getBeacons() {
        return mBeacons;
    }

    public LocationDetectionMethod getLocationDm() {
        return mLocationDm;
    }

    /**
     * A missing challenges array gives an empty array, so getChallenges is not null after
     * construction. Each element is cast to PListDict, and an element of any other type throws
     * ClassCastException.
     */
    private void createChallenges(PListArray challenges) {
        if (challenges == null) {
            mChallenges = new Challenge[0];
        } else {
            int length = challenges.size();
            mChallenges = new Challenge[length];
            for (int i = 0; i < length; ++i) {
                mChallenges[i] = new Challenge((PListDict) challenges.get(i));
            }
        }
    }

    @Override
    public void setCompleted(boolean completed) {
        mCompleted = completed;
    }

    /**
     * Two treasures with the same id are equal even if every other field differs, which matches
     * hashCode using only the id.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Treasure && mId.equals(((Treasure) obj).getId());
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    public File getPinImage(PinState pinState) {
        int density = LfyMaster.getInstance().getPinDensity();
        String name = pinState.name().toLowerCase();
        if (mCustomPinId != 0) {
            //noinspection StringBufferReplaceableByString
            StringBuilder pathBuilder = new StringBuilder("pins/");
            pathBuilder.append(mCustomPinId);
            pathBuilder.append("/");
            pathBuilder.append(name);
            pathBuilder.append("@");
            pathBuilder.append(density);
            pathBuilder.append("x.png");

            File file = LfyResource.getGuideFiles(mGuideId, mLocaleCode, pathBuilder.toString());
            if (file.exists()) {
                return file;
            }
        }
        return new File(LfyResource.getPinImageFolder(LfyResource.PinType.TREASURE),
                        name + "@" + density + "x.png");
    }

    /**
     * mBeacons stays null when the key is missing, holds something other than an array, or the
     * array is empty, so getBeacons can return null. Each element is cast to PListDict.
     */
    private void initBeacons(PListDict pListTreasure) {
        if (!pListTreasure.containsKey("beacons")) {
            return;
        }
        PListObject obj = pListTreasure.getConfigurationObject("beacons");
        if (!(obj instanceof PListArray)) {
            return;
        }
        PListArray PbArray = (PListArray) obj;
        if (PbArray == null || PbArray.size() == 0) {
            return;
        }
        mBeacons = new WaypointBeacon[PbArray.size()];
        for (int i = 0; i < PbArray.size(); i++) {
            WaypointBeacon aBeacon = new WaypointBeacon((PListDict) PbArray.get(i));
            mBeacons[i] = aBeacon;
        }
    }

    /**
     * The subtitle is written under the key "description". putOpt drops null values, so "audio" is
     * left out when no audio is set. If a JSONException occurs, only the stack trace is printed
     * and the keys added so far are returned.
     */
    public String getJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("id", mId)
                .putOpt("radius", mRadius)
                .putOpt("score", mScore)
                .putOpt("latitude", mLocation.latitude)
                .putOpt("longitude", mLocation.longitude)
                .putOpt("title", mTitle)
                .putOpt("description", mSubtitle)
                .putOpt("image", mImageUrl)
                .putOpt("audio", mAudioUrl)
                .putOpt("auto_play_audio", mAutoPlayAudio)
                .putOpt("custom_pin_id", mCustomPinId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * The constant name is lowercased to build pin file names, for example FOUND becomes "found".
     */
    public enum PinState {DEFAULT, FOUND}
}
