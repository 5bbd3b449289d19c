/*
 * Drives the downloaded indoor guide with simulated beacon scans and checks the floor and region
 * it picks after each one. Each scan goes through sight, which hands readings built by beacon
 * straight to the proximity manager's sighting callback. A short run of the host's loop follows
 * every scan so that the guide can react. In the second half a UDP socket is bound on the
 * navigation port before the way is shown, and received drains every datagram until 500 ms pass in
 * silence, so command counts are checked step by step. The Host and the tour activity come from
 * IndoorTourTest.startVisitorCentre and are shared by every step.
 */
package com.cynovik.museum;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Rect;
import android.view.View;

import com.cynovik.guide.Host;
import com.cynovik.guide.R;
import com.cynovik.guide.ServerTest;
import com.cynovik.museum.navigation.NttSettings;
import com.cynovik.museum.view.FloorMapView;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In the indoor guide 102, beacon sightings switch floors, activate a region by its
 * related beacon or, on the ground floor's plan, by the position fitted to three beacons' distances;
 * "show the way" draws the route there and sends the navigation commands once.
 */
@Config(qualifiers = "w360dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndoorLocationTest extends ServerTest {

    @Test
    public void beaconsPlaceTheVisitorAndTheWayIsShown() throws Exception {
        // Scan, connect and location permissions are granted and the adapter is switched on before
        // the guide is started, so the scanning paths are not cut short.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Host host = new Host();
        IndoorGuideActivity tour = IndoorTourTest.startVisitorCentre(host);

        // upstairs, near the assembly's beacon: the floor switches on the second scan, and the
        // assembly, whose beacon it is, with it
        sight(beacon(4, 0.8));
        // The condition is never true, so runUntil simply runs the host for the full 100 ms and
        // serves as a fixed wait.
        host.runUntil(() -> false, 100);
        // One sighting is not enough: the floor title stays on the ground floor until a second
        // scan in a row names the other floor.
        assertEquals("Ground floor", IndoorTourTest.text(tour, R.id.floor_title));
        sight(beacon(4, 0.8));
        host.runUntil(() -> false, 100);
        assertEquals("Upper floor", IndoorTourTest.text(tour, R.id.floor_title));
        assertEquals("The assembly", IndoorTourTest.text(tour, R.id.content_title));

        // downstairs in the rift at (3.5, 5): 3.35 m from beacon 1 at (2, 2), 14.81 m from 2 at
        // (18, 2) and 7.63 m from 3 at (10, 9). The ground floor comes with its page.
        IBeaconDevice[] rift = {beacon(1, 3.354), beacon(2, 14.807), beacon(3, 7.632)};
        // The first of these two scans starts the floor count again, since it names a floor other
        // than the current one; the second switches floors and opens the rift's page.
        sight(rift);
        host.runUntil(() -> false, 100);
        sight(rift);
        // The 3_000 ms is only an upper bound; runUntil returns as soon as the content activity is
        // current.
        assertTrue(host.runUntil(() -> host.current() instanceof IndoorContentActivity, 3_000));
        assertEquals("Ground floor", IndoorTourTest.text(tour, R.id.floor_title));
        host.leave();
        // After returning to the plan, the region title is polled after each scan, with at most
        // five scans before the assertion below.
        for (int scan = 0; scan < 5 && !IndoorTourTest.text(tour, R.id.game_over_title).equals("The rift"); scan++) {
            sight(rift);
            host.runUntil(() -> false, 100);
        }
        assertEquals("The rift", IndoorTourTest.text(tour, R.id.game_over_title));
        FloorMapView map = Host.find(IndoorTourTest.root(host), FloorMapView.class);
        Rect image = map.getDrawableBounds();
        // The plan's drawable spans 20 m across its width, and the same scale is used vertically;
        // e.g. a 700-pixel-wide image gives 35 px/m, so (3.5, 5) lands 122.5 px right of and 175
        // px below its top-left corner.
        float ppm = image.width() / 20f;
        // Checks the colour drawn at the position fitted from the three distances, not at any
        // beacon.
        assertEquals(0xFF00FFFF, Host.pixel(map, image.left + 3.5f * ppm, image.top + 5 * ppm));

        // Binding to DEFAULT_NTT_PORT lets this socket catch the navigation commands;
        // try-with-resources closes it after the test.
        try (DatagramSocket device = new DatagramSocket(NttSettings.DEFAULT_NTT_PORT)) {
            // The 500 ms receive timeout is what ends each drain in received.
            device.setSoTimeout(500);
            // the way to the lake, from its page: from node 1 by node 3, as the door from 1 to 2
            // opens only the other way
            showTheWayToTheLake(host, map, image, ppm);
            // The first point lies on the route through node 3, and the second is a point the
            // route must not pass.
            assertEquals(0xFFFF8000, Host.pixel(map, image.left + 11.5f * ppm, image.top + 6.5f * ppm));
            assertEquals(0xFFEEEEEE, Host.pixel(map, image.left + 10 * ppm, image.top + 5 * ppm));
            List<String> commands = received(device);
            assertEquals(commands.toString(), 2, commands.size());
            assertTrue(commands.get(0).equals("bSave,1,1,0") && commands.get(1).startsWith("bNavi,"));
            // A scan after the route is shown sends the fitted position with two decimals,
            // followed by a fresh navigation command.
            sight(rift);
            host.runUntil(() -> false, 100);
            commands = received(device);
            assertEquals(commands.toString(), 2, commands.size());
            assertTrue(commands.get(0).equals("bLoc,3.50,5.00,0") && commands.get(1).startsWith("bNavi,"));

            // asked again, each command still goes out once
            showTheWayToTheLake(host, map, image, ppm);
            sight(rift);
            host.runUntil(() -> false, 100);
            commands = received(device);
            // Four datagrams in all, but exactly one bLoc, so asking again does not duplicate the
            // position update.
            assertEquals(commands.toString(), 4, commands.size());
            assertEquals(1, commands.stream().filter(c -> c.startsWith("bLoc,")).count());
        }
    }

    /**
     * Taps the lake at (15, 5) m, waits for its page, presses the show-way button and waits to be
     * back on the tour. The final 300 ms lets the route be drawn and the commands go out before
     * the caller checks them.
     */
    private static void showTheWayToTheLake(Host host, View map, Rect image, float ppm) throws Exception {
        Activity tour = host.current();
        Host.tap(map, image.left + 15 * ppm, image.top + 5 * ppm);
        assertTrue(host.runUntil(() -> host.current() instanceof IndoorContentActivity, 3_000));
        Host.click(IndoorTourTest.root(host), host.current().getString(R.string.indoor_show_way));
        assertTrue(host.runUntil(() -> host.current() == tour, 3_000));
        host.runUntil(() -> false, 300);
    }

    /**
     * Collects datagrams until the first receive timeout and returns what it has, which is an
     * empty list when nothing arrives. Each command must fit in the 256-byte buffer.
     */
    private static List<String> received(DatagramSocket socket) throws Exception {
        List<String> commands = new ArrayList<>();
        byte[] buffer = new byte[256];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                return commands;
            }
            // getLength limits the string to this datagram, so bytes left in the reused buffer by
            // a longer earlier one are not read.
            commands.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));
        }
    }

    /**
     * Builds a reading for major 100 and the given minor, with the distance passed through as
     * metres. The minor is appended to the address, so minors 1 to 9 give distinct addresses.
     */
    private static IBeaconDevice beacon(int minor, double distance) {
        return new IBeaconDevice("C0:00:00:00:01:0" + minor, "b" + minor, 100, minor, -59, -70, distance);
    }

    /**
     * Calls the static callback directly, standing in for one scan result without a real scanner.
     */
    private static void sight(IBeaconDevice... beacons) {
        ProximityManager.onIBeaconsSighted(Arrays.asList(beacons));
    }
}
