/*
 * Edits tuning values for beacon filtering, region activation, beacon debugging and the navigation
 * device, which live in static fields and NttSettings rather than on this screen. loadData copies
 * the kept values into those statics at start, and onCreate fills the form from the statics.
 * onPause runs save, which parses the fields, writes the statics and navigation settings, then
 * stores them all in the admin_config preferences. So the statics hold what is in force, and the
 * preferences hold what the next start restores.
 */
package com.cynovik.museum;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.R;
import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.museum.navigation.NttSettings;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;
import com.cynovik.sdk.location.beacon.BeaconFilter;
import com.cynovik.sdk.location.beacon.LogConfig;

/**
 * The admin screen (redeem code cccc2009 or the password dialog): the beacon filter's windows, the
 * seconds a region waits before it activates, beacon debugging, verbose beacon logs and the
 * navigation device's settings. The values are applied and kept when the screen is left, and
 * loadData puts them back at every start.
 */
public class ConfigActivity extends BaseNavUpActivity {
    /**
     * One private preferences file, shared by loadData, onCreate and save.
     */
    private static final String PREFS = "admin_config";
    private static final String KEY_RECENT_GOOD_DATA = "recent_good_data";
    private static final String KEY_MAX_BAD_DATA = "max_bad_data";
    private static final String KEY_MAX_PENDING_ACTIVE_SECONDS = "max_pending_active_seconds";
    private static final String KEY_DEBUG_BEACONS = "debug_beacons";
    private static final String KEY_VERBOSE_BEACON_LOG = "verbose_beacon_log";
    private static final String KEY_NTT_PORT = "ntt_port";
    private static final String KEY_AUTO_DIR_MODE = "ntt_auto_dir_mode";
    private static final String KEY_STIM_PATTERN = "ntt_stim_pattern";
    private static final String KEY_VIBRATE_STRENGTH = "ntt_vibrate_strength";
    private static final String KEY_USE_BINARY = "ntt_use_binary";
    private static final String KEY_USE_SDCARD = "ntt_use_sdcard";

    private EditText mRecentGoodData;
    private EditText mMaxBadData;
    private EditText mMaxPendingActiveSeconds;
    private CheckBox mDebugBeacons;
    private CheckBox mVerboseBeaconLog;
    private EditText mNttPort;
    private CheckBox mAutoDirMode;
    private EditText mStimPattern;
    private EditText mVibrateStrength;
    private CheckBox mUseBinary;
    private CheckBox mUseSdcard;

    /**
     * Puts the kept values back; runs at process start, before any beacon or navigation code.
     * The navigation device's direction mode and pattern are sent to it when set, so only values
     * that were kept are set.
     */
    public static void loadData(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Missing keys fall back to the class defaults, so a fresh install runs with those.
        BeaconFilter.sRecentGoodData = prefs.getInt(KEY_RECENT_GOOD_DATA, BeaconFilter.DEFAULT_RECENT_NUMBER);
        BeaconFilter.sMaxBadData = prefs.getInt(KEY_MAX_BAD_DATA, BeaconFilter.DEFAULT_MAX_BAD_DATA);
        FloorPlanFrag.sMaxPendingActiveSeconds = prefs.getInt(KEY_MAX_PENDING_ACTIVE_SECONDS, FloorPlanFrag.DEFAULT_MAX_PENDING_ACTIVE_SECONDS);
        BaseBeaconManager.sDebugBeacons = prefs.getBoolean(KEY_DEBUG_BEACONS, false);
        // This can only turn verbose logging on; a false kept value leaves logging as it already
        // is.
        if (prefs.getBoolean(KEY_VERBOSE_BEACON_LOG, false)) {
            LogConfig.enableVerboseLog();
        }

        // The current setting is the fallback, so a key that was never kept sets the value already
        // in force.
        NttSettings.setNttPort(prefs.getInt(KEY_NTT_PORT, NttSettings.getNttPort()));
        // Checked with contains so that on a fresh install nothing is set for these two, rather
        // than re-setting the current values.
        if (prefs.contains(KEY_AUTO_DIR_MODE)) {
            NttSettings.setAutoDirMode(prefs.getBoolean(KEY_AUTO_DIR_MODE, NttSettings.isAutoDirMode()));
        }
        if (prefs.contains(KEY_STIM_PATTERN)) {
            NttSettings.setStimPattern(prefs.getInt(KEY_STIM_PATTERN, NttSettings.getStimPattern()));
        }
        NttSettings.setVibrateStrength(prefs.getInt(KEY_VIBRATE_STRENGTH, NttSettings.getVibrateStrength()));
        // The binary and sd-card flags are kept as ints, with 0 meaning off, matching how onCreate
        // reads them.
        NttSettings.setUseBinary(prefs.getInt(KEY_USE_BINARY, NttSettings.isUseBinary()));
        NttSettings.setUseSdcard(prefs.getInt(KEY_USE_SDCARD, NttSettings.isUseSdcard()));
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.config_title);
        setContentView(R.layout.activity_config);

        mRecentGoodData = findViewById(R.id.config_recent_good_data);
        mMaxBadData = findViewById(R.id.config_max_bad_data);
        mMaxPendingActiveSeconds = findViewById(R.id.config_max_pending_active_seconds);
        mDebugBeacons = findViewById(R.id.config_debug_beacons);
        mVerboseBeaconLog = findViewById(R.id.config_verbose_beacon_log);
        mNttPort = findViewById(R.id.config_ntt_port);
        mAutoDirMode = findViewById(R.id.config_auto_dir_mode);
        mStimPattern = findViewById(R.id.config_stim_pattern);
        mVibrateStrength = findViewById(R.id.config_vibrate_strength);
        mUseBinary = findViewById(R.id.config_use_binary);
        mUseSdcard = findViewById(R.id.config_use_sdcard);

        // A recreated screen keeps what was typed (the views restore their own state).
        if (savedInstanceState == null) {
            // The form is filled from the statics, that is from the values in force, not from the
            // preferences.
            mRecentGoodData.setText(String.valueOf(BeaconFilter.sRecentGoodData));
            mMaxBadData.setText(String.valueOf(BeaconFilter.sMaxBadData));
            mMaxPendingActiveSeconds.setText(String.valueOf(FloorPlanFrag.sMaxPendingActiveSeconds));
            mDebugBeacons.setChecked(BaseBeaconManager.sDebugBeacons);
            // Verbose logging is shown from the kept preference, which save also uses to tell
            // whether logging was already on.
            mVerboseBeaconLog.setChecked(getPrefs(this).getBoolean(KEY_VERBOSE_BEACON_LOG, false));
            mNttPort.setText(String.valueOf(NttSettings.getNttPort()));
            mAutoDirMode.setChecked(NttSettings.isAutoDirMode());
            mStimPattern.setText(String.valueOf(NttSettings.getStimPattern()));
            mVibrateStrength.setText(String.valueOf(NttSettings.getVibrateStrength()));
            // Any nonzero flag shows as checked.
            mUseBinary.setChecked(NttSettings.isUseBinary() != 0);
            mUseSdcard.setChecked(NttSettings.isUseSdcard() != 0);
        }
    }

    @Override
    protected void navUpInternal() {
        // Finishing pauses the screen, so onPause still saves before it closes.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause covers Up, Back and leaving the app alike; every pause writes all
        // values, even unchanged ones.
        save();
    }

    /**
     * Applies the screen's values and keeps them. A field that holds no number keeps the value in
     * force. The navigation device gets a command only for a setting that changed.
     */
    private void save() {
        // A field holding "12" sets 12, while an empty field, "abc" or a number past the int range
        // fails to parse and keeps the current value.
        BeaconFilter.sRecentGoodData = readInt(mRecentGoodData, BeaconFilter.sRecentGoodData);
        BeaconFilter.sMaxBadData = readInt(mMaxBadData, BeaconFilter.sMaxBadData);
        FloorPlanFrag.sMaxPendingActiveSeconds = readInt(mMaxPendingActiveSeconds, FloorPlanFrag.sMaxPendingActiveSeconds);
        BaseBeaconManager.sDebugBeacons = mDebugBeacons.isChecked();

        SharedPreferences prefs = getPrefs(this);
        // The beacon SDK's logs can only be turned on; turning them off takes effect at the next
        // start.
        if (mVerboseBeaconLog.isChecked() && !prefs.getBoolean(KEY_VERBOSE_BEACON_LOG, false)) {
            // Runs only on the first save after the box went from unticked to ticked, because the
            // kept flag is still false at that point.
            LogConfig.enableVerboseLog();
        }

        NttSettings.setNttPort(readInt(mNttPort, NttSettings.getNttPort()));
        // Compared with the current value so the device gets a command only on a change; the
        // pattern below is handled the same way.
        if (mAutoDirMode.isChecked() != NttSettings.isAutoDirMode()) {
            NttSettings.setAutoDirMode(mAutoDirMode.isChecked());
        }
        int stimPattern = readInt(mStimPattern, NttSettings.getStimPattern());
        if (stimPattern != NttSettings.getStimPattern()) {
            NttSettings.setStimPattern(stimPattern);
        }
        // Port, strength, binary and sd-card are set on every save, changed or not.
        NttSettings.setVibrateStrength(readInt(mVibrateStrength, NttSettings.getVibrateStrength()));
        NttSettings.setUseBinary(mUseBinary.isChecked() ? 1 : 0);
        NttSettings.setUseSdcard(mUseSdcard.isChecked() ? 1 : 0);

        // Written from the statics and settings after they were applied, so a field that failed to
        // parse stores the value still in force; apply writes to disk asynchronously.
        prefs.edit()
                .putInt(KEY_RECENT_GOOD_DATA, BeaconFilter.sRecentGoodData)
                .putInt(KEY_MAX_BAD_DATA, BeaconFilter.sMaxBadData)
                .putInt(KEY_MAX_PENDING_ACTIVE_SECONDS, FloorPlanFrag.sMaxPendingActiveSeconds)
                .putBoolean(KEY_DEBUG_BEACONS, BaseBeaconManager.sDebugBeacons)
                .putBoolean(KEY_VERBOSE_BEACON_LOG, mVerboseBeaconLog.isChecked())
                .putInt(KEY_NTT_PORT, NttSettings.getNttPort())
                .putBoolean(KEY_AUTO_DIR_MODE, NttSettings.isAutoDirMode())
                .putInt(KEY_STIM_PATTERN, NttSettings.getStimPattern())
                .putInt(KEY_VIBRATE_STRENGTH, NttSettings.getVibrateStrength())
                .putInt(KEY_USE_BINARY, NttSettings.isUseBinary())
                .putInt(KEY_USE_SDCARD, NttSettings.isUseSdcard())
                .apply();
    }

    /**
     * Spaces are trimmed first, so " 8 " reads as 8; any int is accepted, including a negative
     * one.
     */
    private static int readInt(EditText field, int current) {
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return current;
        }
    }
}
