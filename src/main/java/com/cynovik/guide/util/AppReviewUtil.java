/*
 * Meant as one instance per guide screen. The activity forwards onResume and onPause and reports
 * stations through setStationFinished. Both a resume and a newly finished station re-run the
 * check, which shows the dialog only while resumed and at most once per instance. Finished ids and
 * the done flag live in a private preferences file, so they outlast the instance.
 */
package com.cynovik.guide.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Asks once for a store rating when half of a guide's stations are finished (when the flavour
 * shows app reviews). Finished stations are kept per guide, so they count across visits; a rating
 * given is kept for the whole app.
 */
public class AppReviewUtil {
    private static final String PREFS = "app_review";
    private static final String KEY_REVIEW_DONE = "review_done";
    private static final String KEY_FINISHED_PREFIX = "finished_";

    private final Activity mActivity;
    private final SharedPreferences mPrefs;
    private final String mFinishedKey;
    /**
     * Only ids in this collection count towards the half.
     */
    private final Collection<String> mStationIds;
    private boolean mResumed;
    /**
     * Set once the dialog is shown, even if it is then dismissed, so this instance never asks
     * twice; a new instance may ask again until a rating is given.
     */
    private boolean mAsked;
    private AlertDialog mDialog;

    public AppReviewUtil(Activity activity, String guideId, Collection<String> stationIds) {
        mActivity = activity;
        mPrefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mFinishedKey = KEY_FINISHED_PREFIX + guideId;
        mStationIds = stationIds;
    }

    public static boolean isAppReviewDone(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_REVIEW_DONE, false);
    }

    public void onResume() {
        mResumed = true;
        askForReviewIfDue();
    }

    public void onPause() {
        mResumed = false;
        // A dialog left open is dismissed with the pause, and mAsked keeps it from returning on
        // resume.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    public void setStationFinished(String regionId) {
        // Copied, since the set returned by getStringSet must not be changed in place.
        Set<String> finished = new HashSet<>(mPrefs.getStringSet(mFinishedKey, new HashSet<>()));
        // A station that is already stored is not written again, but it still triggers the check.
        if (finished.add(regionId)) {
            mPrefs.edit().putStringSet(mFinishedKey, finished).apply();
        }
        askForReviewIfDue();
    }

    private void askForReviewIfDue() {
        if (!BuildConfig.SHOW_APP_REVIEW || !mResumed || mAsked || isAppReviewDone(mActivity)) {
            return;
        }

        int finished = 0;
        Set<String> finishedIds = mPrefs.getStringSet(mFinishedKey, new HashSet<>());
        for (String id : mStationIds) {
            if (finishedIds.contains(id)) {
                finished++;
            }
        }
        // The rule is half, rounded up: with 5 stations, 2 finished gives 4 < 5 and waits, while 3
        // finished gives 6 and asks. No stations, or none finished, never asks.
        if (finished == 0 || finished * 2 < mStationIds.size()) {
            return;
        }

        mAsked = true;
        mDialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.app_review_title)
                .setMessage(R.string.app_review_message)
                .setPositiveButton(R.string.app_review_rate, (dialog, which) -> {
                    // Only the rate button marks the review done; "not now" leaves it open for a
                    // later screen.
                    mPrefs.edit().putBoolean(KEY_REVIEW_DONE, true).apply();
                    MenuUrlUtil.INSTANCE.rateApp(mActivity);
                })
                .setNegativeButton(R.string.not_now, null)
                .setOnDismissListener(dialog -> mDialog = null)
                .show();
    }
}
