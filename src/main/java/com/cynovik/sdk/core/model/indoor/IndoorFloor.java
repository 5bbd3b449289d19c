/*
 * Builds one floor of an indoor guide by streaming a single JSON object through a JsonReader in
 * fromJson, the only way to get an instance since the constructor is private. Each known key fills
 * one or more fields: media names are resolved to local guide files through LfyResource, and
 * nested beacons, regions and way nodes are parsed by their own classes. The floor then serves the
 * parsed values through getters for the Content and BeaconCollection roles. The beacon list stays
 * mutable after parsing, and changes made through sortBeacons, addBeacon and deleteBeacon show
 * through getBeacons.
 */
package com.cynovik.sdk.core.model.indoor;

import android.graphics.Color;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.BeaconCollection;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as displayable Content and exposes its beacons as a BeaconCollection; most Content
 * members without a floor counterpart return fixed values.
 */
public class IndoorFloor implements Content, BeaconCollection {

    /**
     * JSON key names matched in fromJson; the keys "id" and "auto_play_audio" are matched as
     * literals instead.
     */
    public static final String NAME_IMAGE = "image";
    public static final String NAME_WIDTH = "width";
    public static final String NAME_HEIGHT = "height";
    public static final String NAME_OFFSET = "offset";
    public static final String NAME_MAP_ORIENTATION = "map_orientation";
    public static final String NAME_BEACONS = "beacons";
    public static final String NAME_REGIONS = "regions";
    public static final String NAME_WAY_NODES = "way_nodes";
    public static final String NAME_DISPLAY_TYPE = "display_type";
    public static final String NAME_TITLE = "title";
    public static final String NAME_AUDIO = "audio";
    public static final String NAME_BACKGROUND_AUDIO = "background_audio";
    public static final String NAME_LOOP_BACKGROUND_AUDIO = "loop_background_audio";
    public static final String NAME_FLOOR_COLOR = "floor_color";

    private static final String TAG = "IndoorFloor";

    /**
     * Parsed as an int, but getId hands it out as its decimal string.
     */
    private int mId;
    private String mFloorImage;
    /**
     * Null when the image key is absent, not a string, or blank.
     */
    private File mFloorImageFile;
    private double mWidth;
    private double mHeight;
    private double mOffsetLeft;
    private double mOffsetTop;
    private double mOffsetRight;
    private double mOffsetBottom;
    private double mOrientation;
    private ArrayList<GuideBeacon> mBeacons;
    private List<GuideBeacon> mActivationBeacons;
    private List<GuideBeacon> mReadOnlyBeacons;
    private IndoorRegion[] mRegions;
    private boolean mShowUserLocation;
    private WayNode[] mWayNodes;
    private boolean mUseListView;
    private String mTitle;
    /**
     * Boxed so it can stay null when the key is absent or the colour string fails to parse.
     */
    private Integer mFloorColor;
    private String mAudio;
    private File mAudioFile;
    private boolean mAutoPlayAudio;
    private String mBackgroundAudio;
    // default is true
    private boolean mLoopBackgroundAudio = true;

    private IndoorFloor() {
    }

    static IndoorFloor fromJson(final JsonReader reader, IndoorGuide guide) throws IOException {
        IndoorFloor floor = new IndoorFloor();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("id".equals(name)) {
                floor.mId = reader.nextInt();
            } else if (NAME_IMAGE.equals(name)) {
                // A null or non-string image value is skipped, leaving both image fields unset.
                if (reader.peek() == JsonToken.STRING) {
                    floor.mFloorImage = reader.nextString();
                    if (StringUtils.isNotBlank(floor.mFloorImage)) {
                        floor.mFloorImageFile = LfyResource.getGuideFiles(
                            guide.getId(), guide.getLocale(), floor.mFloorImage);
                    } else {
                        floor.mFloorImageFile = null;
                    }
                } else {
                    reader.skipValue();
                }
            } else if (NAME_WIDTH.equals(name)) {
                floor.mWidth = reader.nextDouble();
            } else if (NAME_HEIGHT.equals(name)) {
                floor.mHeight = reader.nextDouble();
            } else if (NAME_OFFSET.equals(name)) {
                // Expects exactly four numbers in the order left, top, right, bottom; a shorter
                // array makes nextDouble throw and aborts the whole parse.
                reader.beginArray();
                floor.mOffsetLeft = reader.nextDouble();
                floor.mOffsetTop = reader.nextDouble();
                floor.mOffsetRight = reader.nextDouble();
                floor.mOffsetBottom = reader.nextDouble();
                reader.endArray();
            } else if (NAME_MAP_ORIENTATION.equals(name)) {
                floor.mOrientation = reader.nextDouble();
            } else if (NAME_BEACONS.equals(name)) {
                reader.beginArray();
                ArrayList<GuideBeacon> beaconList = new ArrayList<>(30);
                ArrayList<GuideBeacon> activationBeaconList = new ArrayList<>(30);
                while (reader.hasNext()) {
                    GuideBeacon beacon = GuideBeacon.fromJson(reader);
                    beaconList.add(beacon);
                    if (beacon.canActivateFloor()) {
                        activationBeaconList.add(beacon);
                    }
                }
                reader.endArray();
                // mBeacons and the read-only view wrap the same list, so later sorting, adding or
                // deleting changes what getBeacons returns, while the activation list is separate
                // and fixed at parse time.
                floor.mBeacons = beaconList;
                floor.mReadOnlyBeacons = Collections.unmodifiableList(beaconList);
                floor.mActivationBeacons = Collections.unmodifiableList(activationBeaconList);
            } else if (NAME_REGIONS.equals(name)) {
                reader.beginArray();
                ArrayList<IndoorRegion> regionList = new ArrayList<>(10);
                while (reader.hasNext()) {
                    regionList.add(IndoorRegion.fromJson(reader, guide));
                }
                reader.endArray();
                // JSON order is kept, which matters because region 0 drives mShowUserLocation and
                // indexOfRegion reports positions in this array.
                IndoorRegion[] regions = new IndoorRegion[regionList.size()];
                regionList.toArray(regions);
                floor.mRegions = regions;
                // An empty "regions" array leaves the user's location hidden. Only
                // the first region's activation area decides whether the user's location is shown
                // on this floor.
                floor.mShowUserLocation = regions.length > 0
                    && floor.mRegions[0].getActivationArea() != null;
            } else if (NAME_DISPLAY_TYPE.equals(name)) {
                // Only the exact upper-case string "LIST" selects the list view; any other value,
                // including "list", leaves it false.
                floor.mUseListView = "LIST".equals(reader.nextString());
            } else if (NAME_TITLE.equals(name)) {
                // Title and audio are objects keyed by locale, resolved to the guide's current
                // locale.
                floor.mTitle = getString(reader, guide.getLocale());
            } else if (NAME_AUDIO.equals(name)) {
                floor.mAudio = getString(reader, guide.getLocale());
                floor.mAudioFile = LfyResource.getGuideFiles(guide.getId(), guide.getLocale(),
                    floor.mAudio);
            } else if ("auto_play_audio".equals(name)) {
                floor.mAutoPlayAudio = reader.nextBoolean();
            } else if (NAME_BACKGROUND_AUDIO.equals(name)) {
                // Background audio is a plain string, not locale-keyed, naming a file of the guide
                // like the other media.
                File backgroundAudio = LfyResource.getGuideFiles(guide.getId(), guide.getLocale(), getString(reader));
                // Kept as an absolute path rather than a File, and null when no file comes back.
                floor.mBackgroundAudio = backgroundAudio != null ? backgroundAudio.getAbsolutePath() : null;
            } else if (NAME_LOOP_BACKGROUND_AUDIO.equals(name)) {
                floor.mLoopBackgroundAudio = reader.nextBoolean();
            } else if (NAME_WAY_NODES.equals(name)) {
                ArrayList<WayNode> nodeList = new ArrayList<>(10);
                reader.beginArray();
                while (reader.hasNext()) {
                    // Each way node receives this floor while it is still being built, so fields
                    // from keys that come later in the JSON are not yet set.
                    nodeList.add(WayNode.fromJson(reader, floor));
                }
                reader.endArray();
                WayNode[] wayNodes = new WayNode[nodeList.size()];
                nodeList.toArray(wayNodes);
                floor.mWayNodes = wayNodes;
            } else if (NAME_FLOOR_COLOR.equals(name)) {
                // On an unparseable colour the error is reported and mFloorColor stays null;
                // parsing goes on with the next key.
                try {
                    floor.mFloorColor = Color.parseColor(reader.nextString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    LfyMaster.getInstance().getErrorHandler().onError("parse floor color error", e);
                }
            } else {
                // Unknown keys are logged and their whole value skipped so the reader stays
                // aligned on the next name.
                Log.e(TAG, "Skip floor value for name: " + name);
                reader.skipValue();
            }
        }
        reader.endObject();

        return floor;
    }

    public String getId() {
        return String.valueOf(mId);
    }

    public File getFloorImageFile() {
        return mFloorImageFile;
    }

    public String getBackgroundAudio() {
        return mBackgroundAudio;
    }

    public boolean loopBackgroundAudio() {
        return mLoopBackgroundAudio;
    }

    public boolean useListView() {
        return mUseListView;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    /**
     * A floor has no subtitle, image, page file or JSON; those Content methods return null.
     */
    @Override
    public String getSubtitle() {
        return null;
    }

    public Integer getFloorColor() {
        return mFloorColor;
    }

    @Override
    public File getAudioFile() {
        return mAudioFile;
    }

    @Override
    public boolean autoPlayAudio() {
        return mAutoPlayAudio;
    }

    @Override
    public boolean autoPopupContent() {
        return false;
    }

    /**
     * Floors always count as completed and never as locked, and never pop up automatically.
     */
    @Override
    public boolean isCompleted() {
        return true;
    }

    @Override
    public File getImageFile() {
        return null;
    }

    @Override
    public File getPageFile() {
        return null;
    }

    @Override
    public double getWidth() {
        return mWidth;
    }

    @Override
    public double getHeight() {
        return mHeight;
    }

    public double getOffsetLeft() {
        return mOffsetLeft;
    }

    public double getOffsetTop() {
        return mOffsetTop;
    }

    public double getOffsetRight() {
        return mOffsetRight;
    }

    public double getOffsetBottom() {
        return mOffsetBottom;
    }

    public double getOrientation() {
        return mOrientation;
    }

    @Override
    public List<GuideBeacon> getBeacons() {
        return mReadOnlyBeacons;
    }

    public List<GuideBeacon> getActivationBeacons() {
        return mActivationBeacons;
    }

    /**
     * Sorts in place by major, ascending, so a beacon with major 3 comes before one with major 7.
     * Needs a parsed beacons array, since mBeacons is only assigned there.
     */
    public void sortBeacons() {
        Collections.sort(mBeacons, new Comparator<GuideBeacon>() {
            @Override
            public int compare(GuideBeacon lhs, GuideBeacon rhs) {
                return lhs.getMajor() - rhs.getMajor();
            }
        });
    }

    /**
     * Works on the same backing list as getBeacons, so callers holding that view see the removal;
     * the activation list is unchanged.
     */
    public void deleteBeacon(GuideBeacon beacon) {
        mBeacons.remove(beacon);
    }

    public void addBeacon(GuideBeacon beacon) {
        mBeacons.add(beacon);
    }

    public IndoorRegion[] getRegions() {
        return mRegions;
    }

    @Override
    public boolean showUserLocation() {
        return mShowUserLocation;
    }

    public WayNode[] getWayNodes() {
        return mWayNodes;
    }

    /**
     * Compares by reference, not equals, so only the exact object from getRegions is found;
     * returns -1 otherwise. mRegions is set only when a regions key was parsed.
     */
    public int indexOfRegion(IndoorRegion region) {
        for (int i = 0; i < mRegions.length; i++) {
            if (mRegions[i] == region) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Euclidean distance in metres between two way nodes.
     */
    public double distanceBetween(WayNode node1, WayNode node2) {
        // Node points are in floor metres, like the user's position and the beacons.
        double x1 = node1.point.x;
        double y1 = node1.point.y;
        double x2 = node2.point.x;
        double y2 = node2.point.y;
        // For nodes at (0, 0) and (3, 4): differences are -3 and -4, squares sum to 25, result 5.
        double distance_x = x1 - x2;
        double distance_y = y1 - y2;
        return Math.sqrt(distance_x * distance_x + distance_y * distance_y);
    }

    /**
     * Reads an object of locale-keyed strings and keeps the one for the given locale: with
     * {"en":"Lobby","de":"Foyer"} and locale "de" the result is "Foyer". Other entries are
     * skipped; a missing or blank entry yields null, and a repeated locale key keeps its last
     * value. The locale must not be null.
     */
    public static String getString(final JsonReader reader, String locale) throws IOException {
        reader.beginObject();
        String value = null;
        while (reader.hasNext()) {
            if (locale.equals(reader.nextName())) {
                value = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return StringUtils.isNotBlank(value) ? value : null;
    }

    /**
     * For plain, non-localised values: any non-string token such as null or an object is skipped
     * and gives null, as does a blank string.
     */
    public static String getString(final JsonReader reader) throws IOException {
        String value = null;
        if (reader.peek() == JsonToken.STRING) {
            value = reader.nextString();
            value = StringUtils.isNotBlank(value) ? value : null;
        } else {
            reader.skipValue();
        }
        return value;
    }

    /**
     * Floors expose no raw JSON.
     */
    @Override
    public String getJson() {
        return null;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

}
