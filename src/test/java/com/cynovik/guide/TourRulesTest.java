/*
 * Unit tests for three tour rules, each driven directly, with no server. Tile tests build a
 * TourMapTileProvider over a Guide whose root is a fresh temporary folder, then write only the
 * tile files a case needs. Location tests feed hand-built fixes to
 * TourGuideActivity.isBetterLocation. The player test uses Robolectric's ShadowMediaPlayer to
 * script one playable track and one failing track, and captures onError calls through a dynamic
 * proxy.
 */
package com.cynovik.guide;

import android.app.Application;
import android.location.Location;
import android.os.Looper;

import com.cynovik.guide.map.tour.TourMapTileProvider;
import com.cynovik.guide.tour.TourGuideMediaPlayer;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.model.Guide;
import com.google.android.gms.maps.model.TileProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.cynovik.guide.TourGuideActivity.isBetterLocation;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the outdoor tour rests on: its map's tiles, which location fix counts, its player's faded switch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TourRulesTest {
    /**
     * Three bytes standing in for a tile image; assertArrayEquals compares them by content.
     */
    private static final byte[] TILE = {1, 2, 3};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The provider of a tour whose custom map ("map", of this size) spans the two corners. */
    private TourMapTileProvider provider(String topLeft, String bottomRight, String size) {
        // Corners and resolution are plist strings of comma-separated numbers, "lat,lng" and
        // "width,height", as the tests pass them.
        PListDict map = new PListDict();
        map.put("map_url", new PListString("map"));
        map.put("map_resolution", new PListString(size));
        map.put("map_top_left_coordinate", new PListString(topLeft));
        map.put("map_bottom_right_coordinate", new PListString(bottomRight));
        PListDict plist = new PListDict();
        plist.put("custom_map", map);
        File root = folder.getRoot();
        // Overriding getGuideRoot points the provider at the temporary folder, where tile() writes
        // the map files.
        return new TourMapTileProvider(new Guide("101", plist) {
            @Override
            protected File getGuideRoot() {
                return root;
            }
        });
    }

    private void tile(String name) throws IOException {
        // The name is zoom-x-y: "17-57842-34742" is the tile getTile(57842, 34742, 17) must
        // return.
        Files.write(new File(folder.getRoot(), "android-map-" + name + ".png").toPath(), TILE);
    }

    @Test
    public void tilesComeFromTheMapFilesWithinItsZoomsAndArea() throws IOException {
        // The sample tour's map: 512 px over zooms 16 (one tile) to 18.
        TourMapTileProvider provider = provider("64.2564,-21.1320", "64.2543,-21.1270", "512,512");
        tile("17-57842-34742");

        assertEquals(16, provider.getMinimumZoom());
        assertEquals(18, provider.getMaximumZoom());
        assertArrayEquals(TILE, provider.getTile(57842, 34742, 17).data);
        // The tile one column east lies at a valid zoom, but no file was written for it.
        assertSame("a tile file missing", TileProvider.NO_TILE, provider.getTile(57843, 34742, 17));
        assertSame("outside the map", TileProvider.NO_TILE, provider.getTile(57841, 34742, 17));
        // Zoom 19 is past the maximum of 18 asserted above.
        assertSame("above its zooms", TileProvider.NO_TILE, provider.getTile(115684, 69484, 19));
    }

    @Test
    public void aMapAcrossTheEquatorAndThePrimeMeridianHasTilesDownToZoomZero() throws IOException {
        // The corners straddle latitude 0 and longitude 0. Even the single world tile at zoom 0
        // overlaps the map, and the minimum zoom reaches 0.
        TourMapTileProvider provider = provider("0.01,-0.01", "-0.01,0.01", "256,256");
        tile("0-0-0");

        assertEquals(0, provider.getMinimumZoom());
        assertArrayEquals(TILE, provider.getTile(0, 0, 0).data);
    }

    private static Location fix(String provider, long time, float accuracy) {
        // Only the provider, time and accuracy are set; latitude and longitude stay at their
        // defaults.
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void aFixIsBetterWhenMuchNewerOrMoreAccurateOrNewerAndAboutAsAccurate() {
        // The reference fix: time 600000 ms, accuracy 10 m.
        Location best = fix("gps", 600_000, 10);

        assertTrue("any fix is better than none", isBetterLocation(best, null));
        assertFalse("no fix is never better", isBetterLocation(null, best));
        // 721000 − 600000 = 121000 ms, just over the two minutes (120000 ms). Being that much
        // newer wins even at 900 m accuracy.
        assertTrue("over two minutes newer", isBetterLocation(fix("network", 721_000, 900), best));
        // 121000 ms older loses, even at 1 m accuracy.
        assertFalse("over two minutes older", isBetterLocation(fix("gps", 479_000, 1), best));
        assertTrue("more accurate", isBetterLocation(fix("network", 599_000, 5), best));
        assertTrue("newer and as accurate", isBetterLocation(fix("network", 601_000, 10), best));
        // Accuracy 210 vs 10 is exactly 200 m worse. That still counts when newer and from the
        // same provider, while 211 (201 m worse) does not.
        assertTrue("newer, 200 m less accurate, same provider", isBetterLocation(fix("gps", 601_000, 210), best));
        assertFalse("the same from another provider", isBetterLocation(fix("network", 601_000, 210), best));
        assertFalse("newer, over 200 m less accurate", isBetterLocation(fix("gps", 601_000, 211), best));
        assertFalse("older and less accurate", isBetterLocation(fix("gps", 599_000, 11), best));
    }

    @Test
    public void aTrackThatFailsToLoadAfterTheFadeIsReportedAsAnError() {
        // wp1 is given a 10 s duration so it can play. Setting wp2 as a data source throws the
        // scripted IOException.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/tour/wp1.wav"), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource("/tour/wp2.wav"), new IOException("unreadable"));
        List<String> errors = new ArrayList<>();
        TourGuideMediaPlayer player = new TourGuideMediaPlayer(RuntimeEnvironment.getApplication(),
                (TourGuideMediaPlayer.MediaPlayerCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{TourGuideMediaPlayer.MediaPlayerCallback.class}, (proxy, method, args) -> {
                            if (method.getName().equals("onError")) {
                                errors.add((String) args[0]);
                            }
                            return null;
                        }));
        player.setFadeAudios(true);
        player.playMedia("/tour/wp1.wav", true);
        // Drains the main looper so wp1 is prepared and playing before the switch.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.canPause());

        // Switching with fading on is accepted at once. The load failure comes only after the
        // fade, which idleFor runs through a second of looper time.
        assertTrue(player.playMedia("/tour/wp2.wav", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(Collections.singletonList("/tour/wp2.wav"), errors);
    }
}
