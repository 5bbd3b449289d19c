/*
 * Builds the brand intro screen for the host activity. onCreateView returns an ImageView showing
 * the intro_picture.jpg asset when that name is set; otherwise it returns a frame with an optional
 * preview image, a VideoView for the BuildConfig.INTRO_VIDEO file and a play button on top, or
 * else an empty frame. The playback position lives in mPosition: onPause saves it,
 * onActivityResult reads it from request 2345, and onPrepared seeks to it. mVideoView and
 * mController are set in onCreateView and cleared in onDestroyView.
 */
package com.cynovik.guide.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.FullscreenVideo;
import com.cynovik.guide.R;
import com.cynovik.guide.model.MediaControllerProxy;
import com.cynovik.guide.view.MediaController;

import java.io.File;
import java.io.IOException;

public class BrandIntroFrag extends Fragment implements MediaPlayer.OnPreparedListener {
    /**
     * Playback position in milliseconds, kept at 1 rather than 0: it starts at 1, and a zero
     * position from onPause or onActivityResult is stored as 1.
     */
    private int mPosition = 1;
    private MediaController mController;
    private VideoView mVideoView;
    /**
     * Bound to the looper of the thread that creates the fragment; onPrepared posts its work here.
     */
    private Handler mHander = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String image = "intro_picture.jpg";
        if (image != null) {
            ImageView iv = new ImageView(getActivity());
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setAdjustViewBounds(true);
            try {
                // If opening the asset throws, the stack trace is printed and the ImageView is
                // returned without a picture.
                iv.setImageDrawable(Drawable.createFromStream(
                        getActivity().getAssets().open(image), image));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return iv;
        }

        String videoName = BuildConfig.INTRO_VIDEO;
        if (videoName != null) {
            FrameLayout root = new FrameLayout(getActivity());
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Looks up the drawable named video_preview in the given package. A result of 0 means
            // there is no such drawable, so no preview is added and the video view stays visible.
            int resourceId = getResources().getIdentifier("video_preview", "drawable", "com.cynovik.guide.thingvellir");
            if (resourceId != 0) {
                ImageView preview = new ImageView(getActivity());
                preview.setImageResource(resourceId);
                preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                preview.setAdjustViewBounds(true);
                root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                        .MATCH_PARENT));
            }

            // Declared before the VideoView so that its overrides can use it: start hides the
            // button, while pause and completion show it again.
            final ImageView playButton = new ImageView(getActivity());
            final MediaController mediaController = new MediaController(getActivity());
            mController = mediaController;

            final VideoView videoView = new VideoView(getActivity()) {
                @Override
                public void start() {
                    super.start();
                    // When a preview image exists the video view starts hidden, so starting
                    // playback is what shows it over the preview.
                    mVideoView.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                }

                @Override
                public void pause() {
                    super.pause();
                    playButton.setVisibility(View.VISIBLE);
                }
            };
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playButton.setVisibility(View.VISIBLE);
                }
            });
            mVideoView = videoView;

            // The video is read from a file of that name in the app's private files directory, not
            // from the assets.
            final Uri uri = Uri.fromFile(new File(getActivity().getFilesDir(), videoName));
            videoView.setVideoURI(uri);
            if (resourceId != 0) {
                mVideoView.setVisibility(View.GONE);
            }
            mediaController.setVideo(true);
            mediaController.setMediaPlayer(new MediaController.VideoViewControl(videoView) {
                @Override
                public void toggleFullscreen() {
                    // Fullscreen is a separate screen started at the current position, so
                    // isFullscreen below always reports false for this view.
                    FullscreenVideo.startFullscreenVideo(BrandIntroFrag.this, uri, videoView.getCurrentPosition());
                }

                @Override
                public boolean isFullscreen() {
                    return false;
                }
            });
            videoView.setMediaController(new MediaControllerProxy(getActivity(), mediaController));
            videoView.setOnPreparedListener(this);
            root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                    .MATCH_PARENT));

            playButton.setImageResource(R.drawable.btn_play_movie);
            playButton.setScaleType(ImageView.ScaleType.CENTER);
            root.addView(playButton);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoView.start();
                    mediaController.hide();
                    playButton.setVisibility(View.GONE);
                }
            });
            return root;
        }

        return new FrameLayout(getActivity());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change closes an open controller. mController is null when no video was
        // built or after onDestroyView.
        if (mController != null) {
            if (mController.isShowing()) {
                mController.hide();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mVideoView = null;
        mController = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Posted so that it runs after this prepare callback has returned; the null checks cover a
        // view destroyed in the meantime.
        mHander.post(new Runnable() {
            @Override
            public void run() {
                if (mController != null) {
                    mController.hide();
                }
                if (mVideoView != null) {
                    boolean playing = mVideoView.isPlaying();
                    // On Lollipop and later, a video that is not playing is started just before
                    // the seek and paused just after it; on older versions it is only seeked and
                    // paused. A playing video keeps playing after the jump to mPosition.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !playing) {
                        mVideoView.start();
                    }
                    mVideoView.seekTo(mPosition);
                    if (!playing) {
                        mVideoView.pause();
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null) {
            // Saving at 0 stores 1, and saving at 42000 stores 42000; the next onPrepared seeks to
            // this value.
            mPosition = mVideoView.getCurrentPosition();
            if (mPosition == 0) {
                mPosition = 1;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A value of 0 or a missing extra_position becomes 1. Playback restarts only when
        // extra_playing is true, and the new position is applied at the next onPrepared.
        if (requestCode == 2345) {
            int extraPosition = data.getIntExtra("extra_position", 0);
            mPosition = extraPosition != 0 ? extraPosition : 1;
            boolean extraPlaying = data.getBooleanExtra("extra_playing", false);
            if (extraPlaying) {
                mVideoView.start();
            }
        }
    }
}
