/*
 * Plays one audio or video URI at a time through a single MediaPlayer, shared process-wide as a
 * lazily built singleton. playAudio resets the player, sets the source and prepares it
 * asynchronously; the prepared callback then either starts playback or leaves it pending,
 * depending on mAutoStart. A call-state listener pauses playback when the phone rings and resumes
 * it when the line goes idle, using mPlayerNeedStart to remember what to restart. The flags
 * mCurrentUri, mIsPreparing, mAutoStart and mPlayerNeedStart are shared by the callbacks and the
 * public methods, and each error path resets the player and clears mCurrentUri.
 */
package com.cynovik.guide.game;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cynovik.guide.util.Log;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class AudioPlayer {

    private static AudioPlayer mInstance;
    private Context mContext;

    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton does not
     * hold on to an activity.
     */
    public static synchronized AudioPlayer getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AudioPlayer(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * After this, the next getInstance builds a fresh MediaPlayer and registers the call listener
     * again.
     */
    public static synchronized void destroyPlayer() {
        if (mInstance != null) {
            mInstance.destroyPlayerInternal();
            mInstance = null;
        }
    }

    private static final String TAG = AudioPlayer.class.getName();

    private MediaPlayer mPlayer = null;
    private String mCurrentUri;
    /**
     * Read when preparation finishes to choose between starting now and leaving the track pending
     * in mPlayerNeedStart.
     */
    private boolean mAutoStart = true;
    /**
     * Set when playback is waiting for a restart, either because pausePlayer paused it or because
     * it was prepared without auto-start; resumePlayer consumes it.
     */
    private boolean mPlayerNeedStart = false;
    /**
     * True from a successful prepareAsync until onPrepared or onError; playAudio refuses new
     * sources while it is set.
     */
    private boolean mIsPreparing = false;
    private TelephonyManager mTelephonyManager = null;
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            onNewCallState(state);
        }
    };
    /**
     * Only built on API 31 and above and null below it; only the API 31+ branches of
     * addPhoneListener and removePhoneListener pass it on.
     */
    private TelephonyCallback mCallStateListener = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? new CallStateListener() {
        @Override
        public void onCallStateChanged(int state) {
            onNewCallState(state);
        }
    } : null;

    private AudioPlayer(final Context context) {
        mPlayer = new MediaPlayer();
        mPlayer.setLooping(false);
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mIsPreparing = false;
                if (mAutoStart) {
                    mp.start();
                } else {
                    mPlayerNeedStart = true;
                }
            }
        });
        // Clearing mCurrentUri makes a later playAudio with the same URI load it again instead of
        // taking the same-URI shortcut; returning true marks the error as handled, so MediaPlayer
        // does not also call the completion listener.
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                mCurrentUri = null;
                mIsPreparing = false;
                Log.e(TAG, "Audio Playing failed with code: " + what + " and extra: " + extra);
                if (BaseBeaconManager.sDebugBeacons) {
                    Toast.makeText(context, "Audio Playing failed with code: " + what + " and extra: " + extra, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        addPhoneListener(context.getApplicationContext());
    }

    /**
     * Ringing pauses through pausePlayer, which records a pending restart; idle resumes only if
     * one was recorded. Off-hook changes nothing, so playback stays paused through the whole call.
     */
    private void onNewCallState(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                pausePlayer();
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                resumePlayer();
                break;
        }
    }

    /**
     * While preparing, the answer is whether playback will start by itself; otherwise it is
     * isPlaying, treating a player in an illegal state as not playing.
     */
    public boolean canPause() {
        if (mIsPreparing)
            return mAutoStart;
        else {
            try {
                return mPlayer.isPlaying();
            } catch (IllegalStateException e) {
                return false;
            }
        }
    }

    public String getCurrentUri() {
        return mCurrentUri;
    }

    /**
     * Starts only when a URI is loaded; an illegal player state resets the player and forgets the
     * URI, returning false.
     */
    public boolean start() {
        if (mCurrentUri != null) {
            try {
                mPlayer.start();
                return true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mPlayer.reset();
                mCurrentUri = null;
            }
        }
        return false;
    }

    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mPlayer.getDuration();
    }

    public void seekTo(int where) {
        try {
            mPlayer.seekTo(where);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mPlayer.reset();
            mCurrentUri = null;
        }
    }

    public void setSurface(Surface surface) {
        if (mPlayer != null) {
            mPlayer.setSurface(surface);
        } else {
            Log.w(TAG, "setSurface called with null player");
        }
    }

    /**
     * Example: asking again for the current URI with different case only updates mAutoStart and
     * the completion listener and returns true without reloading or restarting. A null URI resets
     * the player and returns false, acting as a stop. The completion listener is cleared before
     * loading and attached only after preparation has begun, so a failed load leaves none
     * attached.
     */
    public synchronized boolean playAudio(String uri, boolean autoStart, boolean loop, MediaPlayer.OnCompletionListener completionListener) {
        if (mIsPreparing) {
            return false;
        }
        if (StringUtils.equalsIgnoreCase(uri, mCurrentUri)) {
            mAutoStart = autoStart;
            mPlayer.setOnCompletionListener(completionListener);
            return true;
        }
        mPlayer.reset();

        mCurrentUri = uri;
        mPlayer.setLooping(loop);
        mAutoStart = autoStart;
        mPlayer.setOnCompletionListener(null);
        if (mCurrentUri == null)
            return false;

        try {
            mPlayer.setDataSource(mCurrentUri);
            mPlayer.prepareAsync();
            // Set only after prepareAsync returns, so an exception leaves the flag false.
            mIsPreparing = true;
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
            mPlayer.reset();
            mCurrentUri = null;
            return false;
        }

        mPlayer.setOnCompletionListener(completionListener);

        return true;
    }

    private void addPhoneListener(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 the callback is registered only when READ_PHONE_STATE is granted;
            // without it calls neither pause nor resume playback.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                mTelephonyManager.registerTelephonyCallback(context.getMainExecutor(), mCallStateListener);
            }
        } else {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void removePhoneListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mTelephonyManager.unregisterTelephonyCallback(mCallStateListener);
        }
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Unlike pause, records a pending restart so resumePlayer can continue once the call ends;
     * when nothing is playing the flag is cleared so an idle call state starts nothing.
     */
    public boolean pausePlayer() {
        if (canPause()) {
            if (mIsPreparing) {
                // Not started yet: onPrepared then leaves the track waiting in mPlayerNeedStart.
                mAutoStart = false;
                return true;
            }
            mPlayerNeedStart = true;
            mPlayer.pause();

            return true;
        } else
            mPlayerNeedStart = false;
        return false;
    }

    /**
     * Pauses without recording a pending restart, so the end of a call does not resume this
     * playback.
     */
    public boolean pause() {
        if (canPause()) {
            if (mIsPreparing) {
                mAutoStart = false;
                return true;
            }
            mPlayer.pause();

            return true;
        }
        return false;
    }

    public boolean resumePlayer() {
        if (mPlayerNeedStart) {
            mPlayer.start();
            mPlayerNeedStart = false;

            return true;
        }
        return false;
    }

    /**
     * Besides resetting, clears every flag and both listeners so a later playAudio starts from a
     * blank state.
     */
    public void stopPlayer() {
        mPlayer.reset();
        mPlayer.setOnCompletionListener(null);
        mPlayer.setOnVideoSizeChangedListener(null);
        mCurrentUri = null;
        mIsPreparing = false;
        mPlayerNeedStart = false;
    }

    private void destroyPlayerInternal() {
        removePhoneListener();
        mPlayer.release();
        mCurrentUri = null;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        mPlayer.setOnCompletionListener(completionListener);
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener sizeChangedListener) {
        mPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
    }

    private abstract static class CallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        // Joins TelephonyCallback with its call state interface; only instantiated on API 31+
        public abstract void onCallStateChanged(int state);
    }
}
