/*
 * Runs the sample tour end to end on a screen 360 by 800 dp, with native graphics so map pixels
 * can be read. One long test walks the user's path: download, start with GPS, read the map and
 * compass, then simulate a fix at the rift wall. It drives the player, leaves the tour and resumes
 * it. The helpers below share the host field: tour waits for a new tour screen with a ready map,
 * point and tap turn places into screen positions, and page and level read what the content pane
 * and play button show.
 */
package com.cynovik.guide;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynovik.guide.fragment.CompassFrag;
import com.cynovik.guide.normal.GuideDetailActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sample tour, downloaded from its detail screen, runs. Start asks GPS or not; the tour
 * shows its own map, route and pins, and a compass that readings turn; reaching a waypoint opens
 * its page and plays its audio in the player bar (pause, seek, play, next); leaving and starting
 * again offers to continue at the stop point with GPS kept, and a tap on a pin opens its place.
 */
@Config(qualifiers = "w360dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TourTest extends ServerTest {
    /**
     * Both places serve as screen positions on the map and, for the rift wall, as the simulated
     * GPS fix.
     */
    private static final LatLng START = new LatLng(64.2559, -21.1299);
    private static final LatLng RIFT_WALL = new LatLng(64.2555, -21.1292);

    private Host host;

    @Test
    public void aDownloadedTourRunsAndContinuesWhereItWasLeft() throws Exception {
        // The rift wall's audio lasts 20 s, long enough to pause and seek in.
        Files.write(Host.content.resolve("thingvellir/guides/101/en/wp1.wav"), silence(20));
        Application app = RuntimeEnvironment.getApplication();
        // Granting location up front means the tour never has to show a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host = new Host();
        host.launch();
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Almannagjá walk"), 30_000));
        click(Host.find(host.current().getWindow().getDecorView(), "Almannagjá walk"));
        assertTrue(host.runUntil(() -> host.current() instanceof GuideDetailActivity, 5_000));
        Activity detail = host.current();
        TextView install = detail.findViewById(R.id.btn_install);
        install.performClick();
        // The install button's label changes to Start once the download ends; the 30 s poll covers
        // the download.
        assertTrue(host.screen(), host.runUntil(() -> app.getString(R.string.btn_start).contentEquals(install.getText()), 30_000));

        // Start asks GPS or not; the tour opens on its start page, and back shows its map.
        install.performClick();
        clickDialog(R.string.dialog_btn_use_gps);
        TourGuideActivity tour = tour(null);
        assertTrue(host.runUntil(() -> page() != null && page().endsWith("start.html"), 5_000));
        tour.onBackPressed();
        Point start = point(START), wall = point(RIFT_WALL);
        Bitmap shot = host.shot();
        // 60 px right of the rift wall, in window pixels, must show the tour's own map colour. The
        // midpoint between start and wall must show the route colour.
        assertEquals("the tour's own map", 0xFF81C784, shot.getPixel(wall.x + 60, wall.y));
        assertEquals("its route", 0xFF279AC6, shot.getPixel((start.x + wall.x) / 2, (start.y + wall.y) / 2));

        // Its small compass shows and readings turn its needle; a tap on it shows the big compass,
        // and a tap on that hides it.
        View compass = tour.findViewById(R.id.topbar_compass);
        assertTrue(compass.isShown());
        // A snapshot of the needle before any reading, to compare redrawn frames against.
        Bitmap north = drawn(compass);
        // Both accelerometer and magnetic field readings are sent, so the compass has what it
        // needs to compute a heading.
        sense(Sensor.TYPE_ACCELEROMETER, 0.5f, 0, 9.8f);
        sense(Sensor.TYPE_MAGNETIC_FIELD, 30, 0, -40);
        assertTrue(host.runUntil(() -> !drawn(compass).sameAs(north), 2_000));
        View big = Host.findAny(tour.findViewById(R.id.tour_compass), CompassFrag.Compass.class);
        touch(compass);
        assertTrue(host.runUntil(big::isShown, 2_000));
        touch(big);
        assertTrue(host.runUntil(() -> !big.isShown(), 2_000));

        // Reaching the rift wall opens its page and plays its audio: pause, seek, play, next.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(RIFT_WALL.latitude);
        here.setLongitude(RIFT_WALL.longitude);
        here.setAccuracy(5);
        // Stamped with the current time so the fix is fresh rather than older than any earlier
        // one.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        assertTrue(host.runUntil(() -> page() != null && page().endsWith("wp1.html") && level() == 1, 5_000));
        tour.findViewById(R.id.btn_play_pause).performClick();
        // Pausing takes effect at once: the button's level is 0 without any looper step.
        assertEquals(0, level());
        SeekBar bar = tour.findViewById(R.id.audio_progress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // Progress 500 is expected to land at 00:10, half of the 20 s track.
        drag.onProgressChanged(bar, 500, true);
        drag.onStopTrackingTouch(bar);
        TextView time = tour.findViewById(R.id.audio_current_time);
        assertTrue(host.runUntil(() -> "00:10".contentEquals(time.getText()), 2_000));
        tour.findViewById(R.id.btn_play_pause).performClick();
        assertEquals(1, level());
        tour.findViewById(R.id.btn_next).performClick();
        assertTrue(host.runUntil(() -> page() != null && page().endsWith("wp2.html"), 5_000));

        // Leaving and starting again offers to continue: at Law rock, with GPS; a tap on the rift
        // wall's pin opens it again.
        tour.onBackPressed();
        tour.onBackPressed();
        assertTrue(host.runUntil(() -> host.current() == detail, 5_000));
        install.performClick();
        clickDialog(R.string.dialog_continue_tour);
        // Passing the old screen makes tour wait for a new instance rather than return the
        // finished one.
        tour = tour(tour);
        assertEquals("Law rock", ((TextView) tour.findViewById(R.id.content_title)).getText().toString());
        // A visible satellite signal shows the resumed tour kept GPS on.
        assertEquals(View.VISIBLE, tour.findViewById(R.id.satellite_signal).getVisibility());
        tap(RIFT_WALL);
        assertTrue(host.runUntil(() -> page() != null && page().endsWith("wp1.html") && level() == 1, 5_000));
    }

    /** A tour screen other than the one left, once its map is ready. */
    private TourGuideActivity tour(Activity left) throws Exception {
        // Waits first for the new activity, then for the nested map fragment's view, and only then
        // asks for the map.
        assertTrue(host.runUntil(() -> host.current() instanceof TourGuideActivity && host.current() != left, 5_000));
        assertTrue(host.runUntil(() -> mapFragment() != null && mapFragment().getView() != null, 5_000));
        assertTrue(map() != null);
        return (TourGuideActivity) host.current();
    }

    private SupportMapFragment mapFragment() {
        // The real map is a child fragment tagged "real_map" inside the tour_map fragment. The
        // tour_map fragment must exist, or this throws.
        return (SupportMapFragment) ((TourGuideActivity) host.current()).getSupportFragmentManager()
                .findFragmentById(R.id.tour_map).getChildFragmentManager().findFragmentByTag("real_map");
    }

    private GoogleMap map() throws Exception {
        // A one-element array lets the callback lambda store its result.
        GoogleMap[] map = new GoogleMap[1];
        SupportMapFragment fragment = mapFragment();
        if (fragment != null) {
            fragment.getMapAsync(ready -> map[0] = ready);
            // One looper step lets getMapAsync deliver its callback. If the map is not ready by
            // then, the result stays null.
            host.step();
        }
        return map[0];
    }

    /** Where the map shows the place, in the window. */
    private Point point(LatLng place) throws Exception {
        // The projection gives fragment-view coordinates. Adding the view's window offset puts the
        // point in the same space as host.shot() pixels.
        Point point = map().getProjection().toScreenLocation(place);
        int[] at = new int[2];
        mapFragment().getView().getLocationInWindow(at);
        return new Point(point.x + at[0], point.y + at[1]);
    }

    /** A tap on the pin at the place (its icon stands above the place). */
    private void tap(LatLng place) throws Exception {
        // Unlike point, coordinates stay view-local because the events go to the map view itself.
        Point point = map().getProjection().toScreenLocation(place);
        View view = mapFragment().getView();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y - 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point.x, point.y - 10, 0));
    }

    /** A finger taps the screen at the view's centre. */
    private void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre is computed in window coordinates and tapped through the decor view, so the
        // touch is routed as a real finger's would be.
        Host.tap(host.current().getWindow().getDecorView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** What the view draws. */
    private static Bitmap drawn(View view) {
        // The bitmap takes the view's current size, so the view must already be laid out with a
        // nonzero size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The device's sensor of the type reads the values. */
    private static void sense(int type, float... values) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The event goes to the listeners registered for the device's default sensor of that type.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).build());
    }

    /** The page the place's content shows, null while the map shows. */
    private String page() {
        View content = host.current().findViewById(R.id.tour_content);
        // The content pane hidden means the map is showing, which gives null.
        WebView web = content.getVisibility() == View.VISIBLE ? Host.findAny(content, WebView.class) : null;
        return web != null ? shadowOf(web).getLastLoadedUrl() : null;
    }

    /** The player bar's button: 1 while playing (the pause glyph), 0 when paused. */
    private int level() {
        return ((ImageView) host.current().findViewById(R.id.btn_play_pause)).getDrawable().getLevel();
    }

    private void clickDialog(int button) throws Exception {
        host.step();
        // The step lets the dialog appear before the latest one is searched for the button's
        // label.
        click(Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.current().getString(button)));
    }

    private static void click(View view) {
        // The labelled text view is often not clickable itself; walking up to its first clickable
        // ancestor clicks the row or button around it.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Silence as an 8 kHz, 8-bit mono WAV file. */
    private static byte[] silence(int seconds) {
        // At 8000 one-byte samples a second, 20 s gives 160000 data bytes after the 44-byte
        // header.
        int length = 8000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size 36 + length counts everything after its own field. The fmt chunk gives PCM
        // (1), mono (1), 8000 Hz, 8000 bytes a second, 1-byte blocks and 8 bits a sample.
        wav.put("RIFF".getBytes()).putInt(36 + length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(length);
        // In unsigned 8-bit PCM the value 0x80 is the midpoint, so every sample is silent.
        Arrays.fill(wav.array(), 44, 44 + length, (byte) 0x80);
        return wav.array();
    }
}
