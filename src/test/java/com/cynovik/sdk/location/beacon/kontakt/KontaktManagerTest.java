/*
 * Drives KontaktManager with simulated Kontakt beacon sightings and checks the position it reports
 * through BaseBeaconManager.LocationCallback. BaseBeaconManager is initialised, a floor with three
 * known beacons is set, scanning is started and the main looper is idled. Only then are the
 * sightings delivered. The same three distances are sent repeatedly, and the callback's last x and
 * y are compared with the true point.
 */
package com.cynovik.sdk.location.beacon.kontakt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cynovik.sdk.core.model.BeaconCollection;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KontaktManagerTest {

    @Test
    public void sightingsOfThreeBeaconsPutTheUserWhereTheirDistancesMeet() {
        Application app = RuntimeEnvironment.getApplication();
        BaseBeaconManager.init(app);
        // Holds the last x and y the callback was given; each call overwrites the earlier
        // position.
        final double[] location = new double[2];
        KontaktManager manager = new KontaktManager(app, new BaseBeaconManager.LocationCallback() {
            @Override
            public void setLocation(double x, double y) {
                location[0] = x;
                location[1] = y;
            }

            @Override
            public void setSolveTime(long time) {
            }

            @Override
            public void didRangeBeacons() {
            }
        });
        // Beacons of major 1 and minors 1 to 3 sit at (0, 0), (10, 0) and (0, 10). The sightings
        // below carry the same major and minors.
        manager.setFloor(new Floor(new Beacon(1, 0, 0), new Beacon(2, 10, 0), new Beacon(3, 0, 10)));
        manager.start();
        shadowOf(Looper.getMainLooper()).idle(); // the scanning service connects, scanning starts

        // the user stands at (3, 4): 5 m from (0, 0), 8.06 m from (10, 0), 6.71 m from (0, 10)
        List<IBeaconDevice> sightings = Arrays.asList(
                new IBeaconDevice("C0:00:00:00:00:01", "b1", 1, 1, -59, -73, 5.00),
                new IBeaconDevice("C0:00:00:00:00:02", "b2", 1, 2, -59, -77, 8.06),
                new IBeaconDevice("C0:00:00:00:00:03", "b3", 1, 3, -59, -76, 6.71));
        // the shown position moves at most 1 m a scan
        for (int scan = 0; scan < 20; scan++) {
            ProximityManager.onIBeaconsSighted(sightings);
        }
        // Stopped and destroyed before the asserts; the callback's values are already stored by
        // then.
        manager.stop();
        manager.destroy();

        // The 0.01 tolerance matches the two decimals to which the sighted distances are rounded.
        assertEquals(3.0, location[0], 0.01);
        assertEquals(4.0, location[1], 0.01);
    }

    /** A 10 m x 10 m floor that shows the user's location. */
    private static final class Floor implements BeaconCollection {
        private final List<Beacon> mBeacons;

        Floor(Beacon... beacons) {
            mBeacons = Arrays.asList(beacons);
        }

        @Override
        public boolean showUserLocation() {
            return true;
        }

        @Override
        public List<? extends BeaconCollection.Beacon> getBeacons() {
            return mBeacons;
        }

        @Override
        public double getHeight() {
            return 10;
        }

        @Override
        public double getWidth() {
            return 10;
        }
    }

    /** A beacon of major 1 at (x, y), counted up to 20 m. */
    private static final class Beacon implements BeaconCollection.Beacon {
        private final int mMinor;
        private final double mX, mY;

        Beacon(int minor, double x, double y) {
            mMinor = minor;
            mX = x;
            mY = y;
        }

        @Override
        public int getMajor() {
            return 1;
        }

        @Override
        public int getMinor() {
            return mMinor;
        }

        @Override
        public double getPositionX() {
            return mX;
        }

        @Override
        public double getPositionY() {
            return mY;
        }

        /**
         * All sighted distances, at most 8.06 m, are within this 20 m.
         */
        @Override
        public double getMaxDistance() {
            return 20;
        }

        @Override
        public BeaconCollection.Proximity getProximity() {
            return BeaconCollection.Proximity.FAR;
        }

        /**
         * Ignored, since the test does not check which beacons were used.
         */
        @Override
        public void setUsed(boolean used) {
        }
    }
}
