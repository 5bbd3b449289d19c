/*
 * Shows one video alone in a black, title-less, full-screen window and hands the position it
 * reached back to the fragment that opened it. startFullscreenVideo passes the Uri and start
 * position in the intent, and a static weak reference to the showing instance lets
 * stopFullscreenVideo close it from outside. mPosition and mPlaying come from the intent or the
 * saved bundle, are applied once the VideoView is prepared, and are refreshed in onPause. That way
 * onSaveInstanceState and a later prepare carry on from the same point. finish() reads the live
 * view for the result unless stopFullscreenVideo has set mStopped first, in which case it returns
 * a cancel.
 */
package com.cynovik.guide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.cynovik.guide.view.MediaController;

import java.lang.ref.WeakReference;

/**
 * Plays a video full screen from a given position. Leaving it (back, or the controller's
 * full-screen button) returns RESULT_OK with the position reached ("extra_position") and whether
 * it was playing ("extra_playing") to the fragment that started it, request code 2345.
 */
public class FullscreenVideo extends Activity {
    private static final int REQUEST_FULLSCREEN_VIDEO = 2345;
    /**
     * The same keys name the intent extra, the saved-state values and the result extras, so the
     * starter reads the result with the keys it sent.
     */
    private static final String EXTRA_POSITION = "extra_position";
    private static final String EXTRA_PLAYING = "extra_playing";

    /**
     * The screen showing now, for stopFullscreenVideo.
     */
    private static WeakReference<FullscreenVideo> sShowing = new WeakReference<>(null);

    private VideoView mVideoView;
    private MediaController mController;
    /**
     * Milliseconds passed to VideoView.seekTo when the video is prepared; it comes from the intent
     * or saved state and is refreshed on pause.
     */
    private int mPosition;
    /**
     * True by default so a first start plays at once; only saved state can make it false before
     * the first prepare.
     */
    private boolean mPlaying = true;
    /**
     * Set only by stopFullscreenVideo, just before it calls finish, so that finish returns
     * RESULT_CANCELED instead of a position.
     */
    private boolean mStopped;

    public static void startFullscreenVideo(Fragment fragment, Uri uri, int position) {
        fragment.startActivityForResult(new Intent(fragment.requireContext(), FullscreenVideo.class)
                .setData(uri)
                .putExtra(EXTRA_POSITION, position), REQUEST_FULLSCREEN_VIDEO);
    }

    /**
     * Closes the full-screen video if it is playing the file at mediaPath; the starter then gets
     * RESULT_CANCELED, so it does not resume the video.
     */
    public static void stopFullscreenVideo(String mediaPath) {
        FullscreenVideo activity = sShowing.get();
        // Matches the path of the intent's Uri, so only the screen showing that same file closes;
        // a null path never matches.
        if (activity != null && mediaPath != null && mediaPath.equals(activity.getIntent().getData().getPath())) {
            activity.mStopped = true;
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and flags are set before super.onCreate and before any content is
        // set, since a feature can't be requested once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // Each new instance, including one made again after rotation, replaces the reference, so
        // stopFullscreenVideo reaches the newest screen.
        sShowing = new WeakReference<>(this);

        // When the activity is made again, the values kept by onPause and onSaveInstanceState win
        // over the intent's start position, so a rotation does not jump back.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(EXTRA_POSITION);
            mPlaying = savedInstanceState.getBoolean(EXTRA_PLAYING);
        } else {
            mPosition = getIntent().getIntExtra(EXTRA_POSITION, 0);
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mVideoView = new VideoView(this);
        root.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        mController = new MediaController(this);
        mController.setVideo(true);
        // The controller's full-screen button leaves this screen through finish, which sets the
        // result; isFullscreen always answers true here.
        mController.setMediaPlayer(new MediaController.VideoViewControl(mVideoView) {
            @Override
            public void toggleFullscreen() {
                finish();
            }

            @Override
            public boolean isFullscreen() {
                return true;
            }
        });
        mController.setAnchorView(root);
        // Tapping anywhere on the black root toggles the controls.
        root.setOnClickListener(v -> {
            if (mController.isShowing()) {
                mController.hide();
            } else {
                mController.show();
            }
        });

        // Seeking and starting wait for preparation, because the VideoView has no loaded media
        // before setVideoURI completes; a stored pause keeps it stopped at the position.
        mVideoView.setOnPreparedListener(mp -> {
            mVideoView.seekTo(mPosition);
            if (mPlaying) {
                mVideoView.start();
            }
            mController.show();
        });
        // When playback ends, the controls are shown again with argument 0.
        mVideoView.setOnCompletionListener(mp -> mController.show(0));
        mVideoView.setVideoURI(getIntent().getData());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A finishing screen has already built its result in finish, so only a screen that will
        // come back records where it was and pauses.
        if (!isFinishing()) {
            mPosition = mVideoView.getCurrentPosition();
            mPlaying = mVideoView.isPlaying();
            mVideoView.pause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_POSITION, mPosition);
        outState.putBoolean(EXTRA_PLAYING, mPlaying);
    }

    @Override
    public void finish() {
        // A stop from outside returns no position or play state; otherwise the live view's
        // position and playing flag are sent back.
        if (mStopped) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_POSITION, mVideoView.getCurrentPosition())
                    .putExtra(EXTRA_PLAYING, mVideoView.isPlaying()));
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is hidden with the window. The static reference is cleared only if it
        // still points here, so a newer screen made before this one was destroyed stays reachable.
        mController.hide();
        if (sShowing.get() == this) {
            sShowing.clear();
        }
    }
}
