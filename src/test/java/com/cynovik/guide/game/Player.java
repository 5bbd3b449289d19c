/*
 * Drives the app as one user would. Host launches the activities and runs the looper, and every
 * action is followed by host.step() or a waitFor so the app can react before the next one. Text
 * lookups search the showing dialog before the screen, and failed waits print all screen and
 * dialog text. GPS fixes go into the shadow LocationManager, map taps go through the map's
 * projection, and challenge pages are driven through their JavaScript interface or their
 * WebViewClient. request and serverLog reach the test server over HTTP and through its log file.
 */
package com.cynovik.guide.game;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cynovik.guide.Host;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.TrackableMapFrag;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A player of the sample's outdoor game (103, "Treasures of the rift") on the app that Host runs:
 * what a user taps, types and sees, and what the challenge pages do through their script.
 */
final class Player {
    /**
     * The sample game's title as the launcher lists it; createAndJoin waits for it and taps it.
     */
    static final String GAME = "Treasures of the rift";
    final Host host = new Host();

    Player() throws Exception {
        // the user has allowed location, camera and microphone
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * From the app's start: the game's detail screen, Download (which creates the game instance on
     * the game server and downloads the game), Start, the team name: the waiting room shows.
     */
    void createAndJoin(String team) throws Exception {
        // The first catalogue load from the server can take up to 30 s.
        host.launch();
        waitFor(GAME, 30_000);
        tap(GAME);
        waitFor("Download", 10_000);
        tap("Download");
        waitFor("Delete content", 30_000);
        tap(R.id.btn_install);
        // Waits for the nickname field itself, not just any dialog, so the text goes into the team
        // dialog.
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.nickname) != null, 5_000);
        ((EditText) dialog().findViewById(R.id.nickname)).setText(team);
        tap("OK");
        // The waiting room lists the team by its name.
        waitFor(team, 10_000);
    }

    /** The organizer starts the game in the waiting room; the game's map shows. */
    void startGame() throws Exception {
        host.current().findViewById(R.id.start_game_instance).performClick();
        waitFor(() -> host.current().findViewById(R.id.treasure_hunt_player_bar).getVisibility() == View.VISIBLE, 15_000);
    }

    void waitFor(String text, long millis) throws Exception {
        waitFor(() -> seen(text), millis);
    }

    void waitFor(java.util.function.BooleanSupplier condition, long millis) throws Exception {
        // On timeout, the failure message holds the whole screen text and any dialog text.
        assertTrue(host.screen() + dialogText(), host.runUntil(condition, millis));
    }

    /** The team's score on the game's screen is this one and stays so (a teams poll doesn't take it back). */
    void scoreStays(int score) throws Exception {
        GameBaseActivity game = (GameBaseActivity) host.current();
        // Runs for up to a second and stops early if the score changes. The assert then catches
        // any change.
        host.runUntil(() -> game.getGameProgress().getTeamScore() != score, 1_000);
        assertEquals(score, game.getGameProgress().getTeamScore());
    }

    /** The text is on the screen or in the dialog over it. */
    boolean seen(String text) {
        return host.screen().contains(text) || dialogText().contains(text);
    }

    /** Taps the view that shows the text, in the dialog over the screen first. */
    void tap(String text) throws Exception {
        // A match in a showing dialog wins over one on the screen below it.
        View view = dialog() != null ? find(dialog().getWindow().getDecorView(), text) : null;
        if (view == null) {
            view = find(host.current().getWindow().getDecorView(), text);
        }
        // Text views inside rows and buttons are often not clickable themselves, so the lookup
        // climbs to the nearest clickable ancestor.
        while (view != null && !view.isClickable()) {
            view = (View) view.getParent();
        }
        assertTrue(text + " to tap in\n" + host.screen() + dialogText(), view != null);
        view.performClick();
        host.step();
    }

    void tap(int id) throws Exception {
        host.current().findViewById(id).performClick();
        host.step();
    }

    /** An item of the action bar's menu, in its overflow too. */
    void menu(int id) throws Exception {
        Toolbar bar = Host.findAny(host.current().getWindow().getDecorView(), Toolbar.class);
        // performIdentifierAction also reaches items in the overflow. It returns false when no
        // item has the id.
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        host.step();
    }

    /** The first visible view under the root whose text holds this text. */
    private static View find(View view, String text) {
        // The match is by substring, so "No" also matches any longer text that contains it.
        return Host.find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
    }

    /** The dialog shown over the current screen, or null. */
    Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is still returned after it is dismissed, so isShowing filters it out.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    String dialogText() {
        if (dialog() == null) {
            // Empty when no dialog shows, so the result can be searched and appended to messages
            // without a null check.
            return "";
        }
        StringBuilder out = new StringBuilder("[dialog]\n");
        texts(dialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The device's location service has a GPS fix here. */
    void walkTo(double latitude, double longitude) throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The fix carries an accuracy of 5 m and the current wall-clock and elapsed-realtime
        // times, as a live GPS reading would.
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        host.step();
    }

    /** A tap on the game's map where the place is, a little above it (pins stand on their point). */
    void tapMap(double latitude, double longitude) throws Exception {
        TrackableMapFrag frag = (TrackableMapFrag) ((androidx.fragment.app.FragmentActivity) host.current())
                .getSupportFragmentManager().findFragmentById(R.id.treasure_hunt_map);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        // The map arrives in a callback, and host.step lets that callback run before map.get is
        // read.
        frag.getMapAsync(map::set);
        host.step();
        Point point = map.get().getProjection().toScreenLocation(new LatLng(latitude, longitude));
        View mapView = frag.getView();
        int[] at = new int[2];
        View root = host.current().getWindow().getDecorView();
        mapView.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // The projection gives a point inside the map view. Adding the view's offset in the window
        // gives coordinates for the decor view, and 10 px up lands on the pin drawn above its
        // point.
        float x = point.x + at[0];
        float y = point.y + at[1] - 10;
        // A down and an up at the same spot, 50 ms apart, form a tap.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.step();
    }

    /** The challenge's web page on the screen. */
    WebView page() {
        return Host.findAny(host.current().getWindow().getDecorView(), WebView.class);
    }

    /** What the page's script calls on window.LfyHtmlChallenge. */
    Object callApp(String method, String... args) throws Exception {
        // The interface object is looked up by the name it was registered under on the WebView.
        // Its method is found by name with all-String parameters, as the script calls it.
        Object app = shadowOf(page()).getJavascriptInterface("LfyHtmlChallenge");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = app.getClass().getMethod(method, types);
        // setAccessible lets the call go through even when the interface class is not public.
        m.setAccessible(true);
        Object result = m.invoke(app, (Object[]) args);
        host.step();
        return result;
    }

    /** The page goes to a link, as its script does with location.href. */
    void follow(String url) throws Exception {
        WebView page = page();
        // The link goes to the WebViewClient as a navigation would, and the app handles its
        // cynovik: scheme there.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        host.step();
    }

    /** A request to the game server from another device. */
    static String request(String pathAndQuery) throws Exception {
        // The server's base comes from the guide.server_path system property, and the whole body
        // is returned as UTF-8.
        try (InputStream in = new URL(System.getProperty("guide.server_path") + pathAndQuery).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the game server has recorded of the teams (its log). */
    static String serverLog() {
        try {
            // The log is read afresh on every call, so waits that poll it see new entries. The
            // path is relative to the working directory.
            return new String(Files.readAllBytes(Paths.get("target/content-server.log")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    Activity current() {
        return host.current();
    }
}
