/*
 * The admin screen is reached through the hidden redeem path, five settings are entered, and the
 * screen is left. The static fields are then reset to their defaults, and ConfigActivity.loadData
 * must bring the entered values back from the application context. The values not asserted
 * directly, the filter's recent and bad-data counts, are checked by feeding a BeaconFilter
 * readings and reading its average.
 */
package com.cynovik.museum;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.cynovik.guide.Host;
import com.cynovik.guide.R;
import com.cynovik.guide.ServerTest;
import com.cynovik.guide.fragment.RedeemFragment;
import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.museum.navigation.NttSettings;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;
import com.cynovik.sdk.location.beacon.BeaconFilter;
import com.cynovik.sdk.location.beacon.kontakt.KontaktBeacon;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The code cccc2009, typed in the redeem form behind the launcher banner's seventh tap,
 * opens the admin screen; what is set there is kept, put back at the next start and used by the
 * beacon filter.
 */
@Config(qualifiers = "w360dp-h800dp")
public class ConfigTest extends ServerTest {

    /**
     * Only the distance varies between calls. The 1 and 9 are the same pair later passed to
     * getFilter.
     */
    private static KontaktBeacon beacon(double distance) {
        return new KontaktBeacon(new IBeaconDevice("C0:00:00:00:00:09", "b9", 1, 9, -59, -70, distance));
    }

    @Test
    public void adminValuesStickAcrossARestartAndReachTheBeaconFilter() throws Exception {
        Host host = new Host();
        AppCompatActivity main = (AppCompatActivity) host.launch();
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Treasures of the rift"), 30_000));
        for (int i = 0; i < 7; i++) {
            main.findViewById(R.id.company_banner).performClick();
        }
        // The redeem dialog appears through the fragment manager, so the test waits for its tag
        // before using it.
        assertTrue(host.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("redeem_dialog") != null, 5_000));
        RedeemFragment redeem = (RedeemFragment) main.getSupportFragmentManager().findFragmentByTag("redeem_dialog");
        ((EditText) redeem.requireView().findViewById(R.id.redeem_input)).setText("cccc2009");
        redeem.requireView().findViewById(R.id.btn_redeem_invitation).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof ConfigActivity, 5_000));

        Activity config = host.current();
        ((EditText) config.findViewById(R.id.config_recent_good_data)).setText("3");
        ((EditText) config.findViewById(R.id.config_max_bad_data)).setText("2");
        ((EditText) config.findViewById(R.id.config_max_pending_active_seconds)).setText("7");
        ((CheckBox) config.findViewById(R.id.config_debug_beacons)).performClick();
        ((EditText) config.findViewById(R.id.config_ntt_port)).setText("5200");
        // The assertions after the reset rely on the values having been kept by the time leave
        // returns.
        host.leave();

        // a restart: the process begins with the defaults, and the app's start puts the kept values back
        BeaconFilter.sRecentGoodData = BeaconFilter.DEFAULT_RECENT_NUMBER;
        BeaconFilter.sMaxBadData = BeaconFilter.DEFAULT_MAX_BAD_DATA;
        FloorPlanFrag.sMaxPendingActiveSeconds = FloorPlanFrag.DEFAULT_MAX_PENDING_ACTIVE_SECONDS;
        BaseBeaconManager.sDebugBeacons = false;
        NttSettings.setNttPort(NttSettings.DEFAULT_NTT_PORT);
        // loadData reads the kept values back into the static fields.
        ConfigActivity.loadData(RuntimeEnvironment.getApplication());
        assertEquals(7, FloorPlanFrag.sMaxPendingActiveSeconds);
        assertTrue(BaseBeaconManager.sDebugBeacons);
        assertEquals(5200, NttSettings.getNttPort());

        // the filter averages the last three readings and rides out two lost ones
        BeaconFilter filter = BeaconFilter.getFilter(1, 9);
        filter.addBeaconData(beacon(1));
        filter.addBeaconData(beacon(2));
        filter.addBeaconData(beacon(3));
        filter.addBeaconData(null);
        filter.addBeaconData(null);
        // Worked: (1 + 2 + 3) / 3 = 2.0, still held after the two null readings. The tolerance
        // 1e-9 absorbs floating-point error.
        assertEquals(2.0, filter.getDistance(), 1e-9);
    }
}
