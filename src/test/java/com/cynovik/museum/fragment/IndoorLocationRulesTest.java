/*
 * Checks two rules beneath the guide's beacon handling: FloorPlanFrag.DelayedActivator, which
 * confirms a candidate only after a set number of consecutive passes, and BeaconFilter, whose
 * static window sizes and per-beacon filters decide whether a beacon is in range and how far away
 * it is. BeaconFilter keeps its settings and filters in static fields, so tearDown restores the
 * defaults and clears the filters after each test to keep the others independent.
 */
package com.cynovik.museum.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cynovik.sdk.core.model.indoor.GuideBeacon;
import com.cynovik.sdk.location.beacon.BeaconFilter;
import com.cynovik.sdk.location.beacon.kontakt.KontaktBeacon;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules beacon detection rests on: a floor (or region) is taken on its second pass in a row,
 * and a beacon's distance is smoothed over its windows of good and stray readings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IndoorLocationRulesTest {

    @After
    public void tearDown() {
        BeaconFilter.sRecentGoodData = BeaconFilter.DEFAULT_RECENT_NUMBER;
        BeaconFilter.sMaxBadData = BeaconFilter.DEFAULT_MAX_BAD_DATA;
        BeaconFilter.clearFilters();
    }

    @Test
    public void aFloorIsTakenOnItsSecondPassInARow() {
        // The first argument, 2, is the number of consecutive passes a candidate needs.
        FloorPlanFrag.DelayedActivator<String> floors = new FloorPlanFrag.DelayedActivator<>(2, null);
        assertFalse(floors.activate("ground", false));
        assertTrue(floors.activate("ground", false));
        // a pass without the floor, or with the current one, starts the count again
        assertFalse(floors.activate("upper", false));
        // Trace: upper counts 1, null resets the count, upper counts 1, ground (the current floor)
        // resets it, upper counts 1, and only the next upper reaches 2.
        assertFalse(floors.activate(null, false));
        assertFalse(floors.activate("upper", false));
        assertFalse(floors.activate("ground", false));
        assertFalse(floors.activate("upper", false));
        assertEquals("ground", floors.getCurrent());
        assertTrue(floors.activate("upper", false));
        // a floor chosen by hand counts at once
        assertTrue(floors.activate("ground", true));
        assertEquals("ground", floors.getCurrent());
    }

    @Test
    public void aBeaconIsLostAtOnceByDefaultWhileWiderWindowsOutvoteStrayReadings() {
        // Major 100 and minor 7 match the filter fetched just below, so the range check reads that
        // filter.
        GuideBeacon beacon = new GuideBeacon(1, null, 100, 7, 0, 0, 3, false);
        BeaconFilter filter = BeaconFilter.getFilter(100, 7);
        filter.addBeaconData(reading(2));
        assertTrue(BeaconFilter.isBeaconInRange(beacon));
        // A null reading is a scan that missed the beacon; with the default windows a single miss
        // takes it out of range.
        filter.addBeaconData(null);
        assertFalse(BeaconFilter.isBeaconInRange(beacon));

        // three good readings are averaged; a third stray one in a row wins, by the median of
        // the strays, and a stray far from that median is dropped
        BeaconFilter.sRecentGoodData = 3;
        BeaconFilter.sMaxBadData = 2;
        // Minor 8 gets a fresh filter created under the wider window sizes.
        filter = BeaconFilter.getFilter(100, 8);
        filter.addBeaconData(reading(2));
        filter.addBeaconData(reading(2.5));
        filter.addBeaconData(reading(3));
        filter.addBeaconData(reading(9));
        filter.addBeaconData(reading(30));
        // Readings 2, 2.5 and 3 average to 2.5; 9 and 30 are only two strays, which does not
        // exceed sMaxBadData, so the distance stays put.
        assertEquals(2.5, filter.getDistance(), 1e-9);
        filter.addBeaconData(reading(9.5));
        // A third stray, 9.5, wins; the median of 9, 9.5 and 30 is 9.5, 30 is dropped as far from
        // it, and 9 and 9.5 average to 9.25.
        assertEquals(9.25, filter.getDistance(), 1e-9);
    }

    private static KontaktBeacon reading(double distance) {
        return new KontaktBeacon(new IBeaconDevice("C0:00:00:00:00:07", "b", 100, 7, -59, -70, distance));
    }
}
