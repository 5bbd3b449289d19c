/*
 * Base model for a point on a guide map, built from one plist dictionary. The constructor reads
 * the point's text, media, radius and coordinates, and resolves each media path to a local guide
 * file. It also loads optional beacons, which decide how arrival is detected. Subclasses supply
 * only the pin type, which getPinImage uses for its fallback image folder. Arrival checks compare
 * a position against the stored centre and radius, while the completed flag is mutable state that
 * Tour sets as the user moves on; getJson writes the main fields back out as a JSON string.
 */
package com.cynovik.sdk.core.model.tour;

import android.location.Location;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.LocationDetectionMethod;
import com.cynovik.sdk.core.model.WaypointBeacon;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Corresponds to <em>waypoints</em> in PList file
 */
public abstract class MappedLocation implements Serializable, Content {

    private static final long serialVersionUID = -847413731791831437L;
    private static final String TAG = "MappedLocation";
    /**
     * The guide id and locale code together locate this point's files through
     * LfyResource.getGuideFiles.
     */
    protected String mGuideId;
    /**
     * Starts false in init and afterwards changes through setCompleted.
     */
    protected boolean mCompleted;
    private boolean mAutoPopupContent;

    /**
     * Locale code of the guide this location belongs to
     */
    protected String mLocaleCode;
    protected String mId;
    protected String mTitle;
    /**
     * Short information of location
     */
    protected String mSubtitle;

    /**
     * Image url
     */
    protected String mImageUrl;
    /**
     * Local copy of the image, resolved in init from the guide id, locale and mImageUrl; the audio
     * and page files below follow the same pattern.
     */
    protected File mLocalImageUrl;

    protected String mAudioUrl;
    protected File mLocalAudioUrl;
    protected String mPageUrl;
    protected File mLocalPageUrl;
    /**
     * Arrival radius, compared directly against the distance in metres from
     * Location.distanceBetween.
     */
    protected int mRadius;
    protected Coordinate mPosition;
    private boolean mAutoPlayAudio = true;

    /**
     * Zero means no custom pin, so getPinImage goes straight to the default pin folder.
     */
    private int mCustomPinId = 0;
    /**
     * Stays null when the plist has no usable beacons array; it is never left as an empty array.
     */
    private WaypointBeacon[] mBeacons = null;
    /**
     * Stays GPS unless beacons exist and the plist names another method.
     */
    private LocationDetectionMethod mLocationDm = LocationDetectionMethod.GPS;

    /**
     * Id, radius, latitude and longitude are required: a missing one throws NullPointerException,
     * and a non-numeric value throws NumberFormatException. Title and subtitle default to empty
     * text, while image, audio and page default to null.
     */
    public MappedLocation(String guideId, String localCode, PListDict wayPoint) {
        //Image is optional
        String id =  wayPoint.getConfigurationObject(PLIST_KEY_ID).toString();
        String title = getValueOrDefault(wayPoint.getConfiguration(PLIST_KEY_TITLE), "");
        String subtitle = getValueOrDefault(wayPoint.getConfiguration(PLIST_KEY_SUBTITLE), "");
        String imageUrl = getValueOrDefault(wayPoint.getConfiguration(PLIST_KEY_IMAGE), null);
        String audioUrl = getValueOrDefault(wayPoint.getConfiguration(PLIST_KEY_AUDIO), null);
        String pageUrl = getValueOrDefault(wayPoint.getConfiguration(PLIST_KEY_PAGE), null);

        int radius = Integer.parseInt(wayPoint.getConfiguration(PLIST_KEY_RADIUS).getValue());
        double lat = Double.parseDouble(wayPoint.getConfiguration(PLIST_KEY_LATITUDE).getValue());
        double lon = Double.parseDouble(wayPoint.getConfiguration(PLIST_KEY_LONGITUDE).getValue());

        // These flags are stored as integers where 1 means true. Autoplay defaults to on, and
        // popup defaults to the SDK-wide setting from LfyMaster.
        boolean autoPlayAudio = PListUtils.getIntWithDefault(wayPoint, "auto_play_audio", 1) == 1;
        boolean autoPopupContent = PListUtils.getIntWithDefault(wayPoint, "auto_popup_content",
                LfyMaster.getInstance().defaultAutoPopupWaypoint() ? 1 : 0) == 1;
        int  customPinId = PListUtils.getIntWithDefault(wayPoint, "custom_pin_id", 0);

        // init must run before initBeacons, and the beacons must be loaded before the detection
        // method is read below.
        init(guideId, localCode, id, title, subtitle, imageUrl, audioUrl, pageUrl, radius, new Coordinate(lat, lon)
                , autoPlayAudio, autoPopupContent, customPinId);
        initBeacons(wayPoint);

        // The detection method key is honoured only when at least one beacon exists. Any value
        // other than BOTH or BEACON, including a missing key, yields GPS.
        if (mBeacons != null && mBeacons.length != 0) {
            String locationDm = PListUtils.getStringOrNull(wayPoint, "location_detection_method");
            if (StringUtils.equals(locationDm, "BOTH"))
                mLocationDm = LocationDetectionMethod.BOTH;
            else if (StringUtils.equals(locationDm, "BEACON"))
                mLocationDm = LocationDetectionMethod.BEACON;
            else
                mLocationDm = LocationDetectionMethod.GPS;
        }
    }

    /**
     * Check if user is arrived this waypoint.
     * User distance to waypoint center is used.
     * @param currentLocation the user location
     * @return true or false
     */
    public boolean isArrived(Location currentLocation) {
        // A BEACON-only point ignores location fixes, so a GPS update never marks it arrived.
        if (mLocationDm != LocationDetectionMethod.GPS && mLocationDm != LocationDetectionMethod.BOTH)
            return false;
        return isArrived(currentLocation.getLatitude(), currentLocation.getLongitude());
    }

    /**
     * Check if user is arrived this waypoint.
     * User distance to waypoint center is used.
     * @param currentLat current latitude
     * @param currentLng current longitude
     * @return true or false
     */
    public boolean isArrived(double currentLat, double currentLng) {
        // distanceBetween writes the distance in metres into index 0. With radius 50, a fix 50.0 m
        // away counts as arrived and one 50.1 m away does not.
        float[] distance = new float[1];

        Location.distanceBetween(currentLat, currentLng, mPosition.latitude,
                mPosition.longitude, distance);

        return distance[0] <= mRadius;
    }

    private void init(String guideId, String localeCode, String id, String title, String subtitle,
                      String imageUrl, String audioUrl, String pageUrl, int radius, Coordinate position,
                      boolean autoPlayAudio, boolean autoPopupContent, int customPinId) {
        mGuideId = guideId;
        mLocaleCode = localeCode;
        mId = id;
        mTitle = title;
        mSubtitle = subtitle;
        mImageUrl = imageUrl;
        mLocalImageUrl = LfyResource.getGuideFiles(guideId, localeCode, mImageUrl);
        mAudioUrl = audioUrl;
        mLocalAudioUrl = LfyResource.getGuideFiles(mGuideId, mLocaleCode, mAudioUrl);
        mPageUrl = pageUrl;
        mLocalPageUrl = LfyResource.getGuideFiles(mGuideId, mLocaleCode, mPageUrl);
        mRadius = radius;
        mPosition = position;
        mAutoPlayAudio = autoPlayAudio;
        mAutoPopupContent = autoPopupContent;
        mCustomPinId = customPinId;
        // Every point begins uncompleted.
        mCompleted = false;
    }

    /**
     * Builds mBeacons from the beacons array. Each entry must be a dictionary, or the cast throws
     * ClassCastException.
     */
    private void initBeacons(PListDict wayPoint) {
        if (wayPoint.containsKey("beacons")) {
            PListArray beaconArray;
            PListObject arrayObj = wayPoint.getConfigurationObject("beacons");

            // Some old guides have wrong data inside the beacons key, e.g. a value of empty spaces
            if(!(arrayObj instanceof PListArray)) {
                // Returning here leaves mBeacons null, so the constructor keeps GPS detection.
                return;
            }

            beaconArray = (PListArray) arrayObj;


            // An empty array also leaves mBeacons null, which matches the case with no beacons
            // key.
            if (beaconArray != null && beaconArray.size() != 0) {
                mBeacons = new WaypointBeacon[beaconArray.size()];
                for (int i = 0; i < beaconArray.size(); i ++)
                    mBeacons[i] = new WaypointBeacon((PListDict) beaconArray.get(i));
            }
        }
    }

    public String getLocalId() {
        return mId;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSubtitle() {
        return mSubtitle;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public File getLocalImageUrl() {
        return mLocalImageUrl;
    }

    public File getPinImage(PinState state) {
        int pinDensity = LfyMaster.getInstance().getPinDensity();

        if (mCustomPinId != 0) {
            // Locale.US keeps the digits in the file name in ASCII whatever the device locale is.
            File f = LfyResource.getGuideFiles(mGuideId, mLocaleCode,
                    String.format(Locale.US, "pins/%d/%s@%dx.png",
                            mCustomPinId, state.name().toLowerCase(), pinDensity));
            if (f.exists())
                return f;
        }

        return new File(LfyResource.getPinImageFolder(getPinType()),
                String.format(Locale.US, "%s@%dx.png",
                            state.name().toLowerCase(), pinDensity));
    }

    public String getAudioUrl() {
        return mAudioUrl;
    }

    public File getLocalAudioUrl() {
        return mLocalAudioUrl;
    }

    public File getLocalPageUrl() {
        return mLocalPageUrl;
    }

    public int getRadius() {
        return mRadius;
    }

    public Coordinate getPosition() {
        return mPosition;
    }

    @Override
    public boolean isCompleted() {
        return mCompleted;
    }

    public void setCompleted(boolean completed) {
        this.mCompleted = completed;
    }

    /**
     * Returns defaultValue when the plist value is null, otherwise its string content.
     */
    protected String getValueOrDefault(PListString value, String defaultValue) {
        return value != null ? value.getValue() : defaultValue;
    }

    public abstract LfyResource.PinType getPinType();

    @Override
    public File getImageFile() {
        return getLocalImageUrl();
    }

    @Override
    public File getAudioFile() {
        return getLocalAudioUrl();
    }

    @Override
    public File getPageFile() {
        return getLocalPageUrl();
    }

    @Override
    public boolean autoPlayAudio() {
        return mAutoPlayAudio;
    }

    @Override
    public boolean autoPopupContent() {
        return mAutoPopupContent;
    }

    /**
     * Always true here; neither WayPoint nor WayHints overrides it.
     */
    @Override
    public boolean isLocked() {
        return true;
    }

    /**
     * putOpt skips null values, so image and audio are left out when absent, and the page URL,
     * beacons and detection method are never written. If a put throws, the error is printed and
     * the fields added so far are still returned.
     */
    @Override
    public String getJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.putOpt("id", mId);
            jsonObject.putOpt("title", mTitle);
            jsonObject.putOpt("description", mSubtitle);
            jsonObject.putOpt("image", mImageUrl);
            jsonObject.putOpt("audio", mAudioUrl);
            jsonObject.putOpt("radius", mRadius);
            jsonObject.putOpt("latitude", mPosition.latitude);
            jsonObject.putOpt("longitude", mPosition.longitude);
            jsonObject.putOpt("auto_play_audio", mAutoPlayAudio);
            jsonObject.putOpt("auto_popup_content", mAutoPopupContent);
            jsonObject.putOpt("custom_pin_id", mCustomPinId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public WaypointBeacon[] getBeacons() {
        return mBeacons;
    }

    public LocationDetectionMethod getLocationDm() {
        return mLocationDm;
    }

    public enum PinState {DEFAULT, USED, ACTIVE, FUTURE}

    private static final String PLIST_KEY_ID = "id";
    private static final String PLIST_KEY_TITLE = "title";
    private static final String PLIST_KEY_SUBTITLE = "subtitle";
    private static final String PLIST_KEY_IMAGE = "image";
    private static final String PLIST_KEY_AUDIO = "audio";
    private static final String PLIST_KEY_PAGE = "page";
    private static final String PLIST_KEY_RADIUS = "radius";
    private static final String PLIST_KEY_LATITUDE = "latitude";
    private static final String PLIST_KEY_LONGITUDE = "longitude";
}
