/*
 * Plays one audio or video file at a time through a single Android MediaPlayer, with audio-focus
 * handling, optional resume positions per path and optional volume fades between tracks.
 * playMedia, called on the main thread, either calls playNext directly or gives the switch to
 * FadeHandler, which fades out, calls playNext and then fades in. playNext resets the player and
 * starts an asynchronous prepare. onPrepared then seeks to any saved position, requests focus and
 * starts if autoStart was asked, and notifies the callback. Errors, completion and focus changes
 * arrive through the listener methods and are reported through MediaPlayerCallback.
 * onActivityDestroy releases the player, after which methods that touch it return false or 0.
 */
package com.cynovik.guide.tour;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.media.AudioAttributesCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class TourGuideMediaPlayer implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnErrorListener {
    /**
     * Shared by both focus paths: from Android O it is unwrapped into the AudioFocusRequest, and
     * before O it supplies a legacy stream type to requestAudioFocus.
     */
    private static final AudioAttributesCompat AUDIO_ATTRIBUTES = new AudioAttributesCompat.Builder()
            .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributesCompat.USAGE_MEDIA)
            .build();
    private static final String TAG = "TourGuideMediaPlayer";
    /**
     * Package-private so FadeHandler can set its volume; null after onActivityDestroy.
     */
    MediaPlayer mPlayer;
    /**
     * Bound to the main looper; it runs the fade steps and the delayed rewind after completion.
     */
    FadeHandler mHandler = new FadeHandler();
    private Context mContext;
    private boolean mFadeAudios;
    private boolean mSaveProgress;
    /**
     * Maps a media path to its last position in milliseconds. It exists only while mSaveProgress
     * is true; playNext writes the outgoing track and onPrepared reads the incoming one.
     */
    private HashMap<String, Integer> mSavedProgress;
    /**
     * Set by playNext for each load and read once in onPrepared to decide whether to start.
     */
    private boolean mStartWhenReady = true;
    private MediaPlayerCallback mCallback;
    private boolean mIsVideo;
    /**
     * True from a successful prepareAsync until onPrepared or onError. While it is set, playMedia
     * refuses other media and start returns false.
     */
    private boolean mIsPreparing;
    private boolean mCompleted = false;
    private Point mVideoSize;
    /**
     * Path of the loaded track, or null when nothing is loaded, after a failed load or after an
     * error.
     */
    private String mCurrentMedia;
    private AudioFocusRequest mAudioFocusRequest;
    /**
     * A transient loss pauses and remembers whether playback was running; a gain resumes only in
     * that case. A permanent loss pauses, tells the callback and abandons focus, so no further
     * changes reach this listener until focus is requested again.
     */
    private AudioManager.OnAudioFocusChangeListener mFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                onCallComing();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                onCallFinished();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                pause();
                if (mCallback != null) {
                    mCallback.onAudioFocusLoss();
                }
                abandonAudioFocus();
            }
        }
    };
    private AudioManager mAudioManager;
    private boolean mPlayerNeedStart;

    /**
     * Keeps only the application context. The AudioFocusRequest is built only from Android O;
     * below O the listener itself is passed when focus is requested.
     */
    public TourGuideMediaPlayer(Context context) {
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(mFocusChangeListener)
                    .setAudioAttributes(AUDIO_ATTRIBUTES.unwrap() != null ? (AudioAttributes) AUDIO_ATTRIBUTES.unwrap() : null)
                    .build();
        }
        mPlayer = new MediaPlayer();
        mPlayer.setLooping(false);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
    }

    public TourGuideMediaPlayer(Context context, MediaPlayerCallback callback) {
        this(context);
        setMediaCallback(callback);
    }

    /**
     * Matches by case-sensitive suffix: "stop1.mp4" gives true, "stop1.MP4" and "stop1.mp3" give
     * false, and null or empty gives false.
     */
    public static boolean isVideo(String mediaName) {
        return StringUtils.isNotEmpty(mediaName) && (mediaName.endsWith(".mp4") || mediaName.endsWith(".m4v"));
    }

    private void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
        } else {
            mAudioManager.abandonAudioFocus(mFocusChangeListener);
        }
    }

    /**
     * Returns the AudioManager result code; callers compare it with AUDIOFOCUS_REQUEST_GRANTED.
     */
    private int requestAudioFocus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? mAudioManager.requestAudioFocus(mAudioFocusRequest) : mAudioManager.requestAudioFocus(mFocusChangeListener, AUDIO_ATTRIBUTES.getLegacyStreamType(), AudioManager.AUDIOFOCUS_GAIN);
    }

    public void setMediaCallback(MediaPlayerCallback callback) {
        mCallback = callback;
    }

    public void setFadeAudios(boolean enable) {
        mFadeAudios = enable;
    }

    /**
     * Disabling drops every saved position; re-enabling starts with an empty map.
     */
    public void setSaveProgress(boolean enable) {
        mSaveProgress = enable;
        if (enable) {
            if (mSavedProgress == null) {
                mSavedProgress = new HashMap<>();
            }
        } else {
            if (mSavedProgress != null) {
                mSavedProgress = null;
            }
        }
    }

    /**
     * An IllegalStateException from getDuration is taken to mean nothing usable is loaded.
     */
    public boolean isPrepared() {
        if (mIsPreparing || mPlayer == null) return false;
        try {
            mPlayer.getDuration();
            return mCurrentMedia != null;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * True only while the player is actually playing; the fade and focus code also use it as an
     * "is playing" test.
     */
    public boolean canPause() {
        try {
            return mPlayer != null && mPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public boolean pause() {
        if (canPause()) {
            mPlayer.pause();
            return true;
        }
        return false;
    }

    /**
     * Clears the completed flag, then requests focus; if focus is denied it returns false without
     * starting. The result is the player's own isPlaying after start.
     */
    public boolean start() {
        if (mIsPreparing || mPlayer == null) return false;
        mCompleted = false;

        // Request audio focus for playback
        int result = requestAudioFocus();
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return false;

        try {
            mPlayer.start();
            if (mCallback != null) {
                mCallback.onStart(mCurrentMedia);
            }
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            // The reset returns the player to idle, so the loaded track must be loaded again
            // through playMedia before it can play.
            mPlayer.reset();
            return false;
        }
        return mPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        try {
            // Gives 0 when nothing is loaded or the player is released.
            return mCurrentMedia == null || mPlayer == null ? 0 : mPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return 0;
    }

    public int getDuration() {
        try {
            // Gives 0 while preparing, since no duration is known before onPrepared.
            return (mCurrentMedia == null || mIsPreparing || mPlayer == null) ? 0 : mPlayer.getDuration();
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return 0;
    }

    public void seekTo(int msec) {
        if (mCurrentMedia != null && mPlayer != null) {
            try {
                mPlayer.seekTo(msec);
                // Clearing the flag also stops a pending post-completion rewind from overriding
                // this seek.
                mCompleted = false;
            } catch (IllegalStateException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                mPlayer.reset();
            }
        }
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    /**
     * Saves the outgoing position, resets the player and starts loading mediaPath. It returns true
     * only when prepareAsync was reached; a null path unloads everything and returns false. On
     * false, callers clear mCurrentMedia themselves.
     */
    private boolean playNext(String mediaPath, boolean autoStart) {
        if (mPlayer == null) return false;
        if (mCurrentMedia != null && mSaveProgress) {
            try {
                // Example: leaving "a.mp3" at 42000 ms stores a.mp3 to 42000, and a later
                // autoStart load of "a.mp3" seeks there in onPrepared.
                mSavedProgress.put(mCurrentMedia, mPlayer.getCurrentPosition());
            } catch (Exception e) {
                // A position that cannot be read removes the entry rather than leaving an old one.
                mSavedProgress.remove(mCurrentMedia);
            }
        }
        mCompleted = false;
        mPlayer.reset();
        mPlayer.setDisplay(null);
        mPlayer.setOnCompletionListener(null);
        mIsVideo = false;
        if (mediaPath == null) {
            // play null
            if (mCallback != null) {
                mCallback.hideVideoDisplay();
            }
            mCurrentMedia = null;
            mStartWhenReady = false;
            return false;
        } else {
            try {
                mCurrentMedia = mediaPath;
                mStartWhenReady = autoStart;
                mPlayer.setDataSource(mediaPath);
                if (isVideo(mediaPath)) {
                    mIsVideo = true;
                }
                // Returns at once; onPrepared or onError follows on the player's looper.
                mPlayer.prepareAsync();
                mIsPreparing = true;
                mPlayer.setOnCompletionListener(this);
                return true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                mPlayer.reset();
            } catch (IllegalStateException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                mPlayer.reset();
            } catch (IOException e) {
                e.printStackTrace();
                mPlayer.reset();
            }
        }
        return false;
    }

    public boolean playMedia(String mediaPath, boolean autoStart) {
        return playMedia(mediaPath, false, autoStart);
    }

    /**
     * Must run on the main thread because FadeHandler and the player callbacks use it. A path
     * equal to the current one, with force false, does nothing and returns whether the path is
     * non-null. A different path while another is still preparing returns false.
     */
    public boolean playMedia(final String mediaPath, boolean force, boolean autoStart) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalThreadStateException("Only call play media in main thread");
        }
        if (mPlayer == null) return false;
        // StringUtils.equals is null-safe, so a null path with nothing loaded counts as unchanged.
        if (!StringUtils.equals(mediaPath, mCurrentMedia) || force) {
            if (mIsPreparing) {
                return false;
            }
            // With fading on, a playing track fades out first and the switch happens later inside
            // FadeHandler, so this path returns true before playNext runs; a failure there is
            // reported through onError.
            if (mFadeAudios) {
                mHandler.removeAllMessages();
                // Nothing is playing, so there is nothing to fade out: the new track loads at once
                // and fades in from silence.
                if (canPause()) {
                    mHandler.fadeOut(mediaPath, autoStart);
                } else {
                    boolean result = playNext(mediaPath, autoStart);
                    if (result) {
                        mHandler.fadeIn(0);
                    } else {
                        // Clearing the path lets a retry of the same path reload instead of being
                        // treated as already loaded.
                        mCurrentMedia = null;
                    }
                    return result;
                }
            } else {
                boolean result = playNext(mediaPath, autoStart);
                if (!result) {
                    mCurrentMedia = null;
                }
                return result;
            }
        }
        // Reached when the path is unchanged or a fade-out was started; null gives false in both
        // cases.
        return mediaPath != null;
    }

    public String getCurrentMedia() {
        return mCurrentMedia;
    }

    /**
     * Cancels fades, resets the player and reports the failing path before clearing it. Returning
     * true tells MediaPlayer the error was handled, so onCompletion is not called for it.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mIsPreparing = false;
        mCompleted = false;
        mIsVideo = false;
        mHandler.removeAllMessages();
        if (mPlayer != null) {
            mPlayer.reset();
        }
        FirebaseCrashlytics.getInstance().log("prepare error " + what + "  extra: " + extra);
        if (mCallback != null) {
            mCallback.onError(mCurrentMedia);
        }
        mCurrentMedia = null;
        mStartWhenReady = false;
        return true;
    }

    /**
     * Focus is given up at the end of each track; start requests it again.
     */
    public void onCompletion(MediaPlayer mp) {
        mCompleted = true;
        abandonAudioFocus();
        if (mCallback != null) {
            mCallback.onMediaPlayed(mCurrentMedia);
            // Rewinding is delayed 100 ms so onMediaPlayed sees the end position first. It is only
            // scheduled when a callback is set, and skipped if other media was loaded meanwhile.
            mHandler.postDelayed(() -> {
                if (mPlayer != null && mCompleted) {
                    mPlayer.seekTo(0);
                }
            }, 100);
        }
    }

    /**
     * The saved position is applied before start so playback begins there. If focus is denied the
     * track stays prepared but paused, and the callback is still notified either way.
     */
    public void onPrepared(MediaPlayer mp) {
        mIsPreparing = false;
        mCompleted = false;
        if (mStartWhenReady) {
            // Request audio focus for playback
            int result = requestAudioFocus();
            if (mPlayer != null) {
                if (mSaveProgress && mSavedProgress.containsKey(mCurrentMedia)) {
                    mPlayer.seekTo(mSavedProgress.get(mCurrentMedia));
                }
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    mPlayer.start();
                }
            }
        }
        if (mCallback != null) {
            mCallback.onPrepared(mCurrentMedia);
            // Video or audio is decided from the file suffix in playNext, not from the stream.
            if (mIsVideo) {
                mCallback.showVideoDisplay();
            } else {
                mCallback.hideVideoDisplay();
            }
        }
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Stored for audio too, but getVideoSize returns it only while a video is loaded.
        mVideoSize = new Point(width, height);
        if (mIsVideo && mCallback != null) {
            mCallback.onVideoSizeChanged(width, height);
        }
    }

    public Point getVideoSize() {
        return mIsVideo ? mVideoSize : null;
    }

    public boolean isVideo() {
        return mIsVideo;
    }

    private void onCallComing() {
        if (canPause()) {
            mPlayerNeedStart = true;
            mPlayer.pause();
        } else {
            mPlayerNeedStart = false;
        }
    }

    /**
     * Calls the player directly instead of start, so no focus request or onStart callback happens
     * on resume.
     */
    private boolean onCallFinished() {
        if (mPlayerNeedStart) {
            if (mPlayer != null) mPlayer.start();
            mPlayerNeedStart = false;
            return true;
        }
        return false;
    }

    /**
     * Focus is abandoned before mAudioManager is cleared because abandonAudioFocus uses it.
     * Afterwards the player is released and the callback dropped.
     */
    public void onActivityDestroy() {
        abandonAudioFocus();
        mAudioManager = null;
        mHandler.removeAllMessages();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mCompleted = false;
        mCallback = null;
    }

    /**
     * Each String argument is the media path that was passed to playMedia.
     */
    public interface MediaPlayerCallback {
        void onError(String uid);

        void onStart(String uid);

        void onMediaPlayed(String uid);

        void onPrepared(String uid);

        void onVideoSizeChanged(int width, int height);

        void onAudioFocusLoss();

        void showVideoDisplay();

        void hideVideoDisplay();
    }

    /**
     * Runs the fades as chains of messages 10 ms apart on the main looper and, after a fade-out,
     * performs the pending switch of media.
     */
    class FadeHandler extends Handler {
        private static final int MSG_FADE_OUT_STEP = 100;
        private static final int MSG_FADE_IN_STEP = 101;
        /**
         * Number of volume steps per fade; each step is 10 ms, so a fade lasts about half a
         * second.
         */
        private static final int MAX_VOLUME = 50;

        private int mVolume;
        private String mNextMedia;
        /**
         * Separate from the outer flag: it keeps the autoStart value for the switch that waits for
         * the fade-out.
         */
        private boolean mStartWhenReady;

        FadeHandler() {
            super(Looper.getMainLooper());
            mStartWhenReady = true;
        }

        String getNextMedia() {
            return mNextMedia;
        }

        boolean isFadingIn() {
            return hasMessages(MSG_FADE_IN_STEP);
        }

        boolean isFadingOut() {
            return hasMessages(MSG_FADE_OUT_STEP);
        }

        /**
         * Removes only fade steps; the rewind posted by onCompletion is not affected.
         */
        void removeAllMessages() {
            removeMessages(MSG_FADE_IN_STEP);
            removeMessages(MSG_FADE_OUT_STEP);
        }

        void fadeIn(long delay) {
            mVolume = 0;
            sendEmptyMessageDelayed(MSG_FADE_IN_STEP, delay);
        }

        /**
         * Starting at 49 makes the first step set full volume: 1 - log(1)/log(50) = 1.
         */
        void fadeOut(String nextMedia, boolean startWhenReady) {
            mVolume = MAX_VOLUME - 1;
            mNextMedia = nextMedia;
            mStartWhenReady = startWhenReady;
            sendEmptyMessage(MSG_FADE_OUT_STEP);
        }

        @Override
        public void handleMessage(Message msg) {
            float volume;
            switch (msg.what) {
                case MSG_FADE_IN_STEP:
                    // Logarithmic curve: step 0 gives 1 - log(50)/log(50) = 0, step 25 gives about
                    // 1 - 3.22/3.91 = 0.18, and step 49 gives 1.
                    volume = (float) (1 - (Math.log(MAX_VOLUME - mVolume) / Math.log(MAX_VOLUME)));
                    mPlayer.setVolume(volume, volume);
                    if (++mVolume < MAX_VOLUME) {
                        sendEmptyMessageDelayed(MSG_FADE_IN_STEP, 10);
                    }
                    return;
                case MSG_FADE_OUT_STEP:
                    volume = (float) (1 - (Math.log(MAX_VOLUME - mVolume) / Math.log(MAX_VOLUME)));
                    mPlayer.setVolume(volume, volume);
                    // Fade-out steps down from 49 to 0 every 10 ms, about half a second. Only
                    // after the last step does it switch media, then it fades the new one in after
                    // 100 ms. A track that fails to load is reported as an error.
                    if (--mVolume >= 0) {
                        sendEmptyMessageDelayed(MSG_FADE_OUT_STEP, 10);
                    } else if (playNext(mNextMedia, mStartWhenReady)) {
                        fadeIn(100);
                    } else if (mNextMedia != null) {
                        TourGuideMediaPlayer.this.onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
            }
        }

    }

    /**
     * Sends ringing to the same pause path as a transient focus loss and idle to the resume path;
     * off-hook is ignored. mPlayer must be assigned before the listener is registered.
     */
    static class CallListener extends PhoneStateListener {
        TourGuideMediaPlayer mPlayer;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //Device call state: Off-hook. At least one call
                    //exists that is dialing, active, or on hold,
                    //and no calls are ringing or waiting.
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    //Device call state: Ringing. A new call
                    //arrived and is ringing or waiting. In the latter case,
                    //another call is already active.
                    mPlayer.onCallComing();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    //Device call state: No activity.
                    mPlayer.onCallFinished();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * playNext clears the display on every load, so a surface must be supplied again after each
     * new video is loaded.
     */
    public void setDisplay(SurfaceHolder surfaceHolder) throws IllegalArgumentException {
        if (mPlayer != null) {
            mPlayer.setDisplay(surfaceHolder);
        }
    }

    /**
     * Like setDisplay, only takes effect while the player has not been released.
     */
    public void setSurface(Surface surface) {
        if (mPlayer != null) {
            mPlayer.setSurface(surface);
        }
    }
}
