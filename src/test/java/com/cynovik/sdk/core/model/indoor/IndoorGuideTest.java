/*
 * Parses a small guide.json through IndoorGuide.parseConfig before each test and checks the
 * floors, beacons, regions and way nodes it yields. It then runs WayFinding.findWay over the way
 * graph in both directions. Every edge weight is 1, so only the metre distances between nodes and
 * the one-way rule decide the route, as the graph described above GUIDE_JSON shows. A second test
 * parses a bare floor with no regions. LfyMaster is initialised first with an app key.
 */
package com.cynovik.sdk.core.model.indoor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LocationDetectionMethod;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.wayfinding.WayFinding;
import com.sromku.polygon.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A guide.json read by IndoorGuide.parseConfig (with the floor, region, beacon and way parsers),
 * and way finding over its way nodes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IndoorGuideTest {

    /*
     * One 20 m x 10 m floor. Region 11 holds node 1 at (2,5), region 12 node 4 at (10,5).
     * 1 -> 2 -> 4 is 8 m, but 2 -> 4 is one way from 4. 1 -> 3 -> 4 is 10 m. 1 -> 5 -> 6 -> 4 is
     * 11 m, yet the cheapest if x counted twice as much as y.
     */
    private static final String GUIDE_JSON = "{"
            + "\"title\": {\"en\": \"Museum\"}, \"location_detection_method\": \"BEACON\", \"use_qrcode\": true,"
            + "\"floors\": [{\"id\": 1, \"title\": {\"en\": \"Ground\"}, \"width\": 20, \"height\": 10,"
            + " \"background_audio\": \"hall.mp3\","
            + " \"beacons\": [{\"id\": 7, \"major\": 100, \"minor\": 1, \"x\": 2, \"y\": 5, \"max\": 3}],"
            + " \"regions\": ["
            + "  {\"id\": 11, \"title\": {\"en\": \"Entrance\"}, \"number_pad\": 1, \"related_beacons\": [7],"
            + "   \"activation_area\": [[1.5, 4.5], [2.5, 4.5], [2.5, 5.5], [1.5, 5.5]]},"
            + "  {\"id\": 12, \"title\": {\"en\": \"Hall\"},"
            + "   \"activation_area\": [[9.5, 4.5], [10.5, 4.5], [10.5, 5.5], [9.5, 5.5]]}],"
            + " \"way_nodes\": [{\"id\": 1, \"point\": [2, 5]}, {\"id\": 2, \"point\": [6, 5]},"
            + "  {\"id\": 3, \"point\": [11, 5]}, {\"id\": 4, \"point\": [10, 5]},"
            + "  {\"id\": 5, \"point\": [2, 6.5]}, {\"id\": 6, \"point\": [10, 6.5]}]}],"
            + "\"way_edges\": [{\"id\": 1, \"from_node\": 1, \"to_node\": 2, \"weight\": 1},"
            + " {\"id\": 2, \"from_node\": 4, \"to_node\": 2, \"weight\": 1, \"direction\": \"ONE_WAY\"},"
            + " {\"id\": 3, \"from_node\": 1, \"to_node\": 3, \"weight\": 1},"
            + " {\"id\": 4, \"from_node\": 3, \"to_node\": 4, \"weight\": 1},"
            + " {\"id\": 5, \"from_node\": 1, \"to_node\": 5, \"weight\": 1},"
            + " {\"id\": 6, \"from_node\": 5, \"to_node\": 6, \"weight\": 1},"
            + " {\"id\": 7, \"from_node\": 6, \"to_node\": 4, \"weight\": 1}]}";

    private IndoorGuide mGuide;

    @Before
    public void setUp() throws IOException {
        LfyMaster.getInstance().initWithAppKey(RuntimeEnvironment.getApplication(), "test-app");
        // Guide id "42" and language "en" place the guide's files, as the background audio check
        // shows.
        mGuide = IndoorGuide.parseConfig(null, "42", "en",
                new ByteArrayInputStream(GUIDE_JSON.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void guideJsonGivesFloorsRegionsBeaconsAndWayNodes() {
        assertEquals("Museum", mGuide.getTitle());
        assertEquals(LocationDetectionMethod.BEACON, mGuide.getLocationDetectionMethod());
        // The JSON has one floor, so the count is 1 and index 0 is that floor.
        assertEquals(1, mGuide.getFloorNumber());
        IndoorFloor floor = mGuide.getFloor(0);
        assertEquals("Ground", floor.getTitle());
        assertEquals(1, floor.getBeacons().get(0).getMinor());
        // All six way nodes are kept, including node 3 at (11, 5), which lies in neither region.
        assertEquals(6, floor.getWayNodes().length);
        // Regions keep their JSON order, so index 1 is region 12.
        assertEquals("Hall", floor.getRegions()[1].getTitle());
        // the regions are the game's treasures, across the floors
        assertSame(floor.getRegions()[1], mGuide.getTreasure("12"));
        // a floor's background audio is a file of the guide
        assertEquals(LfyResource.getGuideFiles("42", "en", "hall.mp3").getAbsolutePath(), floor.getBackgroundAudio());
    }

    @Test
    public void aFloorWithoutRegionsLoadsWithoutTheUsersLocation() throws IOException {
        // Only a floor is given: there is no title, no detection method and no way graph, and the
        // regions array is empty. Parsing still succeeds.
        IndoorGuide guide = IndoorGuide.parseConfig(null, "42", "en", new ByteArrayInputStream(("{\"floors\": [{\"id\": 1,"
                + " \"title\": {\"en\": \"Store\"}, \"width\": 5, \"height\": 5, \"regions\": []}]}").getBytes(StandardCharsets.UTF_8)));
        assertEquals(0, guide.getFloor(0).getRegions().length);
        // With no regions, this floor reports that the user's location is not shown.
        assertFalse(guide.getFloor(0).showUserLocation());
    }

    @Test
    public void wayFindingTakesTheShortestRouteInMetresAlongOneWayEdges() {
        IndoorRegion entrance = mGuide.getFloor(0).getRegions()[0];
        IndoorRegion hall = mGuide.getFloor(0).getRegions()[1];

        // The trip starts at (2, 5), which is node 1, and ends at the Hall. The route 1 -> 2 -> 4
        // would be 8 m, but edge 2 runs only from 4 to 2. The answer is therefore 1 -> 3 -> 4 at 9
        // + 1 = 10 m, which beats 1 -> 5 -> 6 -> 4 at 1.5 + 8 + 1.5 = 11 m. With x doubled, the
        // two would cost 20 and 19.
        WayNode[] there = WayFinding.findWay(mGuide, 0, new Point(2, 5), hall).blockingGet();
        // Going back, the one-way edge runs in its allowed direction: 4 -> 2 -> 1 is 4 + 4 = 8 m,
        // shorter than both other routes.
        WayNode[] back = WayFinding.findWay(mGuide, 0, new Point(10, 5), entrance).blockingGet();

        assertArrayEquals(new long[]{1, 3, 4}, ids(there));
        assertArrayEquals(new long[]{4, 2, 1}, ids(back));
    }

    /**
     * Maps nodes to their ids so that whole routes compare with assertArrayEquals.
     */
    private static long[] ids(WayNode[] nodes) {
        long[] ids = new long[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            ids[i] = nodes[i].id;
        }
        return ids;
    }
}
