/*
 * Writes a hand-built plist to where LfyResource keeps the files of guide 7 in language en. It
 * reads the plist back with LfyResource.getTour and checks the Tour field by field. The plist
 * mixes value types: numbers as strings and as integers, booleans as <false/> and as integer 0, an
 * empty string and an XML entity. LfyMaster is initialised first, before any file path is taken
 * from LfyResource.
 */
package com.cynovik.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.cynovik.sdk.core.model.tour.Tour;
import com.cynovik.sdk.core.model.tour.WayPoint;
import com.cynovik.sdk.core.util.LfyResource;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A downloaded tour's plist, read by the SDK (LfyResource.getTour: PListUtils and the SAX
 * handler), becomes a Tour with its waypoints.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TourPListTest {

    /**
     * Top-level keys describe the tour and its custom map. route holds space-separated points of
     * latitude,longitude with an optional third altitude value, so the second point has altitude
     * 40. Waypoint 12 has no auto_play_audio key, and waypoint_routes attaches a clue to waypoint
     * 11 by its id.
     */
    private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\"><dict>\n"
            + "  <key>id</key><integer>7</integer>\n"
            + "  <key>title</key><string>Lava &amp; Law</string>\n"
            + "  <key>language_code</key><string>en</string>\n"
            + "  <key>radius</key><string>30</string>\n"
            + "  <key>latitude</key><string>64.2559</string>\n"
            + "  <key>longitude</key><string>-21.1299</string>\n"
            + "  <key>route</key><string>64.25,-21.12 64.26,-21.13,40</string>\n"
            + "  <key>show_map_marker</key><false/>\n"
            + "  <key>background_location_service</key><false/>\n"
            + "  <key>custom_map</key><dict>\n"
            + "    <key>map_url</key><string>map.png</string>\n"
            + "    <key>map_resolution</key><string>800,600</string>\n"
            + "    <key>map_top_left_coordinate</key><string>64.3, -21.2</string>\n"
            + "    <key>map_bottom_right_coordinate</key><string>64.2, -21.0</string>\n"
            + "  </dict>\n"
            + "  <key>waypoints</key><array>\n"
            + "    <dict><key>id</key><string>11</string><key>title</key><string>Law Rock</string>"
            + "<key>radius</key><string>25</string><key>latitude</key><string>64.2561</string>"
            + "<key>longitude</key><string>-21.1290</string><key>auto_play_audio</key><integer>0</integer></dict>\n"
            + "    <dict><key>id</key><string>12</string><key>title</key><string></string>"
            + "<key>radius</key><string>20</string><key>latitude</key><string>64.2570</string>"
            + "<key>longitude</key><string>-21.1250</string></dict>\n"
            + "  </array>\n"
            + "  <key>waypoint_routes</key><array>\n"
            + "    <dict><key>from_waypoint</key><string>11</string><key>clue_title</key><string>Walk to the falls</string></dict>\n"
            + "  </array>\n"
            + "</dict></plist>\n";

    @Test
    public void tourPListParsesIntoTour() throws Exception {
        LfyMaster.getInstance().initWithAppKey(RuntimeEnvironment.getApplication(), "test-app");
        // getGuideFiles("7", "en", ...) names the file that getTour("7", "en") then reads, so the
        // two calls agree on id and language.
        FileUtils.writeStringToFile(LfyResource.getGuideFiles("7", "en", "7_en.plist"), PLIST, "UTF-8");

        Tour tour = LfyResource.getTour("7", "en");

        // The XML parser decodes &amp; in the string to a plain ampersand.
        assertEquals("Lava & Law", tour.getTitle());
        assertFalse(tour.isShowMapMarker());
        assertFalse(tour.useBackgroundLocationService());
        // map_resolution "800,600" splits into width 800 and height 600.
        assertEquals(800, tour.getTourMapWidth());
        // The top-left string "64.3, -21.2" has a space after the comma, and the longitude still
        // reads as -21.2.
        assertEquals(-21.2, tour.getTourMapTopLeftPosition().longitude, 1e-9);
        assertEquals(40, tour.getTourPath()[1].altitude, 1e-9);

        WayPoint[] points = tour.getWayPoints();
        // Two waypoint dicts give three points. The first point stands for the tour itself, taking
        // the tour's id 7 and radius 30.
        assertEquals(3, points.length);
        assertEquals("7", points[0].getLocalId());
        assertEquals(30, points[0].getRadius());
        assertEquals("Law Rock", points[1].getTitle());
        // The clue comes from waypoint_routes, where from_waypoint 11 names this waypoint.
        assertEquals("Walk to the falls", points[1].getClueTitle());
        // auto_play_audio is the integer 0 here, and it reads as false.
        assertFalse(points[1].autoPlayAudio());
        // An empty title stays an empty string, not null.
        assertEquals("", points[2].getTitle());
        assertEquals(64.2570, points[2].getPosition().latitude, 1e-9);
        assertFalse(tour.activeAllPoints());
    }
}
