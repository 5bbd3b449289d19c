/*
 * Exercises the map side of the main screen. A BeforeClass edit to the served categories makes the
 * café's category list-only before any app starts. The test then opens the map fragment and checks
 * several behaviours. Taps on guide pins show their info windows and routes. Map markers appear
 * according to zoom and display type. Info-window taps open the right screen. Locate-me follows
 * simulated locations, with an accuracy circle that scales with reported accuracy. The compass can
 * be toggled. The helpers below all act on the fields host, main and frag, so they may only run
 * once frag has been found.
 */
package com.cynovik.guide.fragment;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.cynovik.guide.Host;
import com.cynovik.guide.MarkerPage;
import com.cynovik.guide.R;
import com.cynovik.guide.ServerTest;
import com.cynovik.guide.normal.GuideDetailActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list/map toggle shows one pin per guide (its route when tapped) and, from zoom 12, the
 * markers of the categories shown on maps; an info window's tap opens the guide or the marker;
 * locate-me follows the location service; the toggle brings the list back.
 */
@Config(qualifiers = "w360dp-h800dp")
public class GuideMapTest extends ServerTest {

    private Host host;
    private FragmentActivity main;
    private GuideMapFrag frag;

    /**
     * Runs before any Host is created, so the app only ever sees the edited categories file.
     */
    @BeforeClass
    public static void editContent() throws Exception {
        // the café's category is for the list only
        Path categories = Host.content.resolve("thingvellir/markers/categories.json");
        // replace leaves the file as it was if the exact text is absent, so the Café check further
        // down depends on this spacing matching the JSON.
        Files.writeString(categories, Files.readString(categories).replace(
                "\"is_poi\": true, \"display_type\": \"BOTH\"", "\"is_poi\": true, \"display_type\": \"LIST\""));
    }

    @Test
    public void theToggleShowsGuidesAndMarkersOnTheMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch so locate-me can use the location service without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host = new Host();
        main = (FragmentActivity) host.launch();
        // The guide list and the map markers both have to be loaded before the map is opened, or
        // pins and markers would be missing.
        assertTrue(host.runUntil(() -> host.screen().contains("Treasures of the rift")
                && LfyMaster.getInstance().getMarkerManager().getMapMarkers() != null, 30_000));
        main.findViewById(R.id.btn_map_image).performClick();
        // The assignment inside the lambda stores the fragment in the field as soon as it exists;
        // the map itself must also be ready before any tap.
        assertTrue(host.runUntil(() -> (frag = (GuideMapFrag) main.getSupportFragmentManager().findFragmentByTag("map")) != null
                && frag.getMap() != null, 5_000));

        for (LfyCatalogItem guide : LfyMaster.getInstance().getCatalogManager().getCatalogItems()) {
            // Zoom 19 spreads the pins apart, so each tap hits only the guide it aims at.
            tapOn(guide.getCoordinate(), 19);
            assertTrue(host.screen().contains(guide.getDefaultLocale().getTitle()));
        }
        LfyCatalogItem walk = LfyMaster.getInstance().getCatalogManager().findGuideById("101");
        tapOn(walk.getCoordinate(), 19);
        // The first path the map view draws must use the walk's own path colour.
        assertEquals(walk.getPathColor(), drawnMap().getDrawnPathPaint(0).getColor());
        tapOnInfoWindow();
        assertTrue(host.current() instanceof GuideDetailActivity && host.screen().contains("Almannagjá walk"));
        host.leave();
        // A tap at (5, 5), away from every pin, closes the info window and clears the drawn route.
        tap(5, 5);
        assertFalse(drawnMap().hasDrawnPath());

        MapMarker cafe = marker("Café");
        MapMarker walkMarker = marker("Guided walk");
        tapOn(cafe.getPosition(), 19);
        // Café's category was made list-only above, so even at zoom 19 its marker shows no window.
        assertFalse(host.screen(), host.screen().contains("Café"));
        tapOn(walkMarker.getPosition(), 11);
        // At zoom 11 the same tap finds no marker; at 16 the window shows the marker's text.
        assertFalse(host.screen(), host.screen().contains("Guided walk"));
        tapOn(walkMarker.getPosition(), 16);
        assertTrue(host.screen(), host.screen().contains("Every day at 10:00 from Law rock"));
        tapOnInfoWindow();
        assertTrue(host.current() instanceof MarkerPage && host.screen().contains("Guided walk"));
        host.leave();
        tap(5, 5);
        // Opening the window from code must give the same window a tap gives, after one step.
        frag.animateToMarker(walkMarker, false);
        host.step();
        assertTrue(host.screen(), host.screen().contains("Every day at 10:00 from Law rock"));

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        find(app.getString(R.string.btn_locate_me)).performClick();
        host.step();
        // Accuracy goes from 300 to 600 between the two fixes, so the largest circle's radius
        // should double, within 0.01 of a ratio of 2.
        shadowOf(locations).simulateLocation(location(64.2700, -21.1000, 300));
        // The 1.1 s run gives the fix time to reach the map and move the camera onto it.
        host.runUntil(() -> false, 1_100);
        assertEquals(new LatLng(64.2700, -21.1000), frag.getMap().getCameraPosition().target);
        float accuracy = largestCircle();
        shadowOf(locations).simulateLocation(location(64.3500, -21.0000, 600));
        host.runUntil(() -> false, 1_100);
        assertEquals(new LatLng(64.3500, -21.0000), frag.getMap().getCameraPosition().target);
        assertEquals(2, largestCircle() / accuracy, 0.01);

        frag.setShowCompass(true);
        assertTrue(frag.getView().findViewById(R.id.topbar_compass).isShown());
        frag.setShowCompass(false);
        assertFalse(frag.getView().findViewById(R.id.topbar_compass).isShown());

        main.findViewById(R.id.btn_map_image).performClick();
        // A null view shows the map fragment's view was destroyed when the list came back.
        assertTrue(host.runUntil(() -> host.screen().contains("Treasures of the rift") && frag.getView() == null, 5_000));
    }

    /**
     * Matches on the exact title and fails the test, naming the title, when no loaded marker has
     * it.
     */
    private static MapMarker marker(String title) {
        for (MapMarker marker : LfyMaster.getInstance().getMarkerManager().getMapMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Time and elapsed real time are set to now, so the fix reads as current rather than carrying
     * a zero timestamp.
     */
    private static Location location(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Looks up by content description; get(0) throws when no view in the fragment has that
     * description.
     */
    private View find(String description) {
        ArrayList<View> out = new ArrayList<>();
        frag.getView().findViewsWithText(out, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return out.get(0);
    }

    private ViewGroup mapView() {
        // The map itself lives in the child fragment tagged real_map, inside the map fragment's
        // own view.
        return (ViewGroup) frag.getChildFragmentManager().findFragmentByTag("real_map").getView();
    }

    /** What the map's view draws, as the canvas recorded it. */
    private ShadowLegacyCanvas drawnMap() {
        // A fresh canvas each call means the recorded history holds only this draw, so index 0 is
        // the first item of the current frame.
        Canvas canvas = new Canvas();
        mapView().draw(canvas);
        return Shadow.extract(canvas);
    }

    /**
     * Returns the largest radius among all circles drawn, or 0 when no circle was drawn.
     */
    private float largestCircle() {
        ShadowLegacyCanvas drawn = drawnMap();
        float radius = 0;
        for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++) {
            radius = Math.max(radius, drawn.getDrawnCircle(i).radius);
        }
        return radius;
    }

    /** Moves the camera onto the point at the zoom, then taps just above it, where its pin stands. */
    private void tapOn(Coordinate point, float zoom) throws Exception {
        LatLng at = new LatLng(point.latitude, point.longitude);
        GoogleMap map = frag.getMap();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(at, zoom));
        // The camera move has to be applied before projecting, or the screen point would come from
        // the old camera.
        host.step();
        Point p = map.getProjection().toScreenLocation(at);
        tap(p.x, p.y - 4);
    }

    private void tapOnInfoWindow() throws Exception {
        // Assumes the open info window is the map view's first child, and taps its centre.
        View window = mapView().getChildAt(0);
        tap(window.getLeft() + window.getWidth() / 2f, window.getTop() + window.getHeight() / 2f);
    }

    /**
     * A down and an up at one point, 50 ms apart, sent to the map's container so its own touch
     * handling sees a tap; step then lets the app react.
     */
    private void tap(float x, float y) throws Exception {
        View container = frag.getView().findViewById(R.id.trackable_map_container);
        long t = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.step();
    }
}
