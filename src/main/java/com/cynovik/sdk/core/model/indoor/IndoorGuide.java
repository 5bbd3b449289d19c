/*
 * Builds an indoor guide in one pass over a streamed JSON object. parseConfig fills the settings
 * and lists from the keys it knows, hands each floor, edge and coupon to its own parser, and skips
 * unknown keys with a log line. Only after the whole object has been read does it index every
 * floor's way nodes by id, so the order of "floors" and "way_edges" in the file does not matter.
 * The way-finding queries join edges to nodes through that index, and the region queries walk
 * floors and regions in file order. Teams arrive later, from property lists, through initTeams and
 * updateTeams.
 */
package com.cynovik.sdk.core.model.indoor;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.cynovik.plist.util.PListArray;
import com.cynovik.sdk.core.model.GameInterface;
import com.cynovik.sdk.core.model.LocationDetectionMethod;
import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.model.game.Game;
import com.cynovik.sdk.core.model.game.Team;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * An indoor guide (or indoor game) read from the guide's guide.json: its floors with their regions,
 * beacons and way nodes, the way edges between the nodes (across floors), and the guide's settings.
 * In a game the regions are the treasures.
 * <p>
 * Top-level keys: "title", "game_over_title", "game_over_subtitle", "clue_title", "clue_subtitle"
 * (a string or, like the floors' texts, an object keyed by locale), "floors", "way_edges",
 * "coupons", "location_detection_method" (NONE, BEACON, GPS, BOTH or UWB; NONE when missing),
 * "use_qrcode", "show_dialpad_first", "use_timer", "background_location_service", "is_test",
 * "offline", "local_server_address", "local_server_api_key".
 */
public class IndoorGuide implements GameInterface {

    private static final String TAG = "IndoorGuide";

    private String mId;
    private String mLocale;
    private String mTitle;
    private String mGameOverTitle;
    private String mGameOverSubtitle;
    private String mClueTitle;
    private String mClueSubtitle;
    private final List<IndoorFloor> mFloors = new ArrayList<>();
    private final List<WayEdge> mEdges = new ArrayList<>();
    /**
     * Node id to node over all floors, filled at the end of parseConfig; a later floor's node
     * replaces an earlier one with the same id. The map is empty while the floors are still being
     * parsed.
     */
    private final Map<Long, WayNode> mNodes = new HashMap<>();
    /**
     * Stays null when the file has no "coupons" key, and getCoupons then answers null rather than
     * an empty list; an empty array gives an empty list.
     */
    private List<Coupon> mCoupons;
    /**
     * Kept when the key is missing or names no constant.
     */
    private LocationDetectionMethod mLocationDetectionMethod = LocationDetectionMethod.NONE;
    private boolean mUseQrcode;
    private boolean mShowDialpadFirst;
    private boolean mUseTimer;
    private boolean mUseBackgroundLocationService;
    private boolean mIsTest;
    private boolean mOffline;
    private String mLocalServerAddress;
    private String mLocalServerApiKey;
    /**
     * Replaced as a whole by initTeams; views taken from getTeams before that call keep showing
     * the old map.
     */
    private Map<String, Team> mTeams = new HashMap<>();

    private IndoorGuide() {
    }

    /**
     * Reads guide.json and closes the stream. The context is not needed for that and may be null.
     */
    public static IndoorGuide parseConfig(Context context, String guideId, String locale, InputStream json) throws IOException {
        IndoorGuide guide = new IndoorGuide();
        // Floors and regions resolve their files under the guide's id and locale while parsing.
        guide.mId = guideId;
        guide.mLocale = locale;
        // Closing the reader also closes the caller's stream, on success or failure; the bytes are
        // read as UTF-8 whatever the platform default is.
        try (JsonReader reader = new JsonReader(new InputStreamReader(json, "UTF-8"))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("title".equals(name)) {
                    guide.mTitle = guide.getText(reader);
                } else if ("game_over_title".equals(name)) {
                    guide.mGameOverTitle = guide.getText(reader);
                } else if ("game_over_subtitle".equals(name)) {
                    guide.mGameOverSubtitle = guide.getText(reader);
                } else if ("clue_title".equals(name)) {
                    guide.mClueTitle = guide.getText(reader);
                } else if ("clue_subtitle".equals(name)) {
                    guide.mClueSubtitle = guide.getText(reader);
                } else if ("floors".equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        guide.mFloors.add(IndoorFloor.fromJson(reader, guide));
                    }
                    reader.endArray();
                } else if ("way_edges".equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        guide.mEdges.add(WayEdge.fromJson(reader));
                    }
                    reader.endArray();
                } else if ("coupons".equals(name)) {
                    // A repeated "coupons" key starts a fresh list, so only the last array counts;
                    // floors and edges instead append across repeats.
                    guide.mCoupons = new ArrayList<>();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        guide.mCoupons.add(new Coupon(reader, guideId, locale));
                    }
                    reader.endArray();
                } else if ("location_detection_method".equals(name)) {
                    // valueOf is case-sensitive and needs the constant's exact name, e.g.
                    // "BEACON"; "beacon" is logged and leaves the earlier value in place.
                    String method = reader.nextString();
                    try {
                        guide.mLocationDetectionMethod = LocationDetectionMethod.valueOf(method);
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Unknown location detection method: " + method);
                    }
                } else if ("use_qrcode".equals(name)) {
                    // These keys take JSON booleans; a quoted "true" makes the strict reader
                    // throw.
                    guide.mUseQrcode = reader.nextBoolean();
                } else if ("show_dialpad_first".equals(name)) {
                    guide.mShowDialpadFirst = reader.nextBoolean();
                } else if ("use_timer".equals(name)) {
                    guide.mUseTimer = reader.nextBoolean();
                } else if ("background_location_service".equals(name)) {
                    guide.mUseBackgroundLocationService = reader.nextBoolean();
                } else if ("is_test".equals(name)) {
                    guide.mIsTest = reader.nextBoolean();
                } else if ("offline".equals(name)) {
                    guide.mOffline = reader.nextBoolean();
                } else if ("local_server_address".equals(name)) {
                    // Read through IndoorFloor's one-argument getString rather than getText, so no
                    // locale lookup happens for these two.
                    guide.mLocalServerAddress = IndoorFloor.getString(reader);
                } else if ("local_server_api_key".equals(name)) {
                    guide.mLocalServerApiKey = IndoorFloor.getString(reader);
                } else {
                    // skipValue consumes the whole value, nested objects and arrays included, so
                    // the next nextName lines up; every other branch likewise consumes exactly one
                    // value.
                    Log.e(TAG, "Skip guide value for name: " + name);
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (JSONException e) {
            throw new IOException("bad coupon requirement", e);
        }
        // Runs after the reader is done, so edges read before the floors still find their nodes;
        // floors whose node list is null are skipped.
        for (IndoorFloor floor : guide.mFloors) {
            if (floor.getWayNodes() != null) {
                for (WayNode node : floor.getWayNodes()) {
                    guide.mNodes.put(node.id, node);
                }
            }
        }
        return guide;
    }

    /**
     * A text given as a plain string, or as an object keyed by locale like the floors' texts.
     */
    private String getText(JsonReader reader) throws IOException {
        // peek does not consume, so the chosen call sees the whole value: an object is read for
        // mLocale, and anything else is read as a plain string.
        return reader.peek() == JsonToken.BEGIN_OBJECT ? IndoorFloor.getString(reader, mLocale) : IndoorFloor.getString(reader);
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getLocale() {
        return mLocale;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getFloorNumber() {
        return mFloors.size();
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to getFloorNumber() - 1.
     */
    public IndoorFloor getFloor(int index) {
        return mFloors.get(index);
    }

    /**
     * Matches by identity; -1 if the floor is not in this guide.
     */
    public int indexOfFloor(IndoorFloor floor) {
        for (int i = 0; i < mFloors.size(); i++) {
            if (mFloors.get(i) == floor) {
                return i;
            }
        }
        return -1;
    }

    public LocationDetectionMethod getLocationDetectionMethod() {
        return mLocationDetectionMethod;
    }

    /**
     * True when some region can be reached by its number on the dial pad.
     */
    public boolean hasNumberPad() {
        // Stops at the first region with a number pad; a guide with no floors answers false.
        for (IndoorFloor floor : mFloors) {
            for (IndoorRegion region : floor.getRegions()) {
                if (region.getNumberPad() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean useQrcode() {
        return mUseQrcode;
    }

    public boolean showDialpadFirst() {
        return mShowDialpadFirst;
    }

    /**
     * True when the guide has way edges to find a way along.
     */
    public boolean hasWayFinding() {
        // Only edges are checked, so a guide with nodes but no edges answers false.
        return !mEdges.isEmpty();
    }

    @Override
    public boolean useTimer() {
        return mUseTimer;
    }

    public boolean useBackgroundLocationService() {
        return mUseBackgroundLocationService;
    }

    public boolean isTest() {
        return mIsTest;
    }

    public String getClueTitle() {
        return mClueTitle;
    }

    public String getClueSubtitle() {
        return mClueSubtitle;
    }

    public String getLocalServerAddress() {
        return mLocalServerAddress;
    }

    public String getLocalServerApiKey() {
        return mLocalServerApiKey;
    }

    /**
     * The ids of all regions, floor by floor.
     */
    public Collection<String> getStationIds() {
        // Ids come in file order, floor by floor, and duplicates across floors are kept.
        List<String> ids = new ArrayList<>();
        for (IndoorFloor floor : mFloors) {
            for (IndoorRegion region : floor.getRegions()) {
                ids.add(region.getId());
            }
        }
        return ids;
    }

    // region way finding

    /**
     * The way nodes of the region's floor that lie inside its activation area; null when there are
     * none (or the region has no activation area).
     */
    public List<WayNode> getNodesInRegion(IndoorRegion region) {
        IndoorRegion.RegionBounds area = region.getActivationArea();
        if (area == null) {
            return null;
        }
        List<WayNode> nodes = new ArrayList<>();
        for (IndoorFloor floor : mFloors) {
            // Only floors that hold this region are searched, so nodes on other floors at the same
            // x and y are left out; each node's point is tested in the floor's coordinates.
            if (floor.getWayNodes() != null && floor.indexOfRegion(region) != -1) {
                for (WayNode node : floor.getWayNodes()) {
                    if (area.contains(node.point.x, node.point.y)) {
                        nodes.add(node);
                    }
                }
            }
        }
        // Null rather than an empty list when nothing matched, so callers must check.
        return nodes.isEmpty() ? null : nodes;
    }

    /**
     * The edges with an end on the floor.
     */
    public List<WayEdge> getEdgesAtFloor(int floorIndex) {
        // An index out of range throws. Both node ids of every edge must be in mNodes, because
        // getNode gives null for an unknown id and its floor cannot then be read. An edge between
        // two floors is listed for both.
        IndoorFloor floor = mFloors.get(floorIndex);
        List<WayEdge> edges = new ArrayList<>();
        for (WayEdge edge : mEdges) {
            if (getNode(edge.fromNodeId).floor == floor || getNode(edge.toNodeId).floor == floor) {
                edges.add(edge);
            }
        }
        return edges;
    }

    /**
     * The edges that can be walked from the node: two-way edges at either end, one-way edges only
     * from their from-node.
     */
    public Iterable<WayEdge> getEdgesForNode(long nodeId) {
        List<WayEdge> edges = new ArrayList<>();
        for (WayEdge edge : mEdges) {
            // && binds tighter than ||, so the direction test applies only to the to-node match: a
            // one-way edge is taken from its from-node only, and a two-way edge from either end.
            // An edge from a node to itself is listed once.
            if (edge.fromNodeId == nodeId
                    || edge.toNodeId == nodeId && edge.direction == WayEdge.EdgeDirection.TWO_WAY) {
                edges.add(edge);
            }
        }
        return edges;
    }

    public WayNode getNode(long id) {
        // Null for an id on no floor, and for every id while parseConfig is still reading.
        return mNodes.get(id);
    }

    // endregion

    // region GameInterface

    public void initTeams(PListArray teams) {
        // Replaces the whole team map with the one Game.getTeams builds from the list.
        mTeams = Game.getTeams(teams);
    }

    @Override
    public List<Coupon> getCoupons() {
        return mCoupons;
    }

    @Override
    public boolean isOffline() {
        return mOffline;
    }

    @Override
    public String getGameOverTitle() {
        return mGameOverTitle;
    }

    @Override
    public String getGameOverSubtitle() {
        return mGameOverSubtitle;
    }

    @Override
    public Map<String, Team> getTeams() {
        // A read-only view of the current map: later updateTeams calls show through it, but a map
        // swapped in by initTeams does not.
        return Collections.unmodifiableMap(mTeams);
    }

    /**
     * As for an outdoor game: the player's own team takes the full server state, the others name,
     * score, position and flags.
     */
    @Override
    public void updateTeams(PListArray teams, String myTeamId) {
        Game.updateTeams(mTeams, teams, myTeamId);
    }

    @Override
    public void updateTeams(Map<String, Team> teams) {
        // Teams with an id already present replace the old entries; teams missing from the
        // argument stay.
        mTeams.putAll(teams);
    }

    /**
     * The region with this id on any floor; null for a null or unknown id.
     */
    @Override
    public IndoorRegion getTreasure(String id) {
        for (IndoorFloor floor : mFloors) {
            for (IndoorRegion region : floor.getRegions()) {
                // Floors and regions are searched in order, so when an id is duplicated the first
                // floor's region is returned.
                if (region.getId().equals(id)) {
                    return region;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isIndoor() {
        return true;
    }

    @Override
    public int getTreasureCount() {
        // Counts regions over all floors, duplicates included, so it matches
        // getStationIds().size().
        int count = 0;
        for (IndoorFloor floor : mFloors) {
            count += floor.getRegions().length;
        }
        return count;
    }

    // endregion
}
