/*
 * Shows one waypoint page: a title, an optional subtitle with clickable links, a score badge, a
 * sized image and, when the media file counts as video, a texture view with a play button.
 * newInstance packs every input into the arguments bundle and onCreateView reads them back to
 * build the views. Playback runs in the host activity, which must implement
 * ContentFragmentCallback. The play button, the fullscreen player's result and all four
 * surface-texture events are forwarded to it. In turn the activity drives the page through
 * startVideo, videoSizeChanged, hideVideo and showVideo, and reads the current surface with
 * getTexture.
 */
package com.cynovik.guide.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imageutils.BitmapUtil;
import com.cynovik.guide.FullscreenVideo;
import com.cynovik.guide.R;
import com.cynovik.guide.game.view.ImageScore;
import com.cynovik.guide.tour.TourGuideMediaPlayer;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.LfyMaster;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ContentFragment extends Fragment implements TextureView.SurfaceTextureListener {
    private static final String TAG = "ContentFragment";

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreateView, getPaddingBottom and
     * stopVideo, which read them. Files are stored as absolute path strings, or as null when
     * absent.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_SUBTITLE = "subtitle";
    private static final String ARG_SCORE = "score";
    private static final String ARG_IMAGE = "image";
    private static final String ARG_DEFAULT_IMAGE = "default_image";
    private static final String ARG_AUDIO = "audio";
    private static final String ARG_PADDING_BOTTOM = "paddingBottom";
    /**
     * Set only when the media file is a video, so it stays null for other pages. The video methods
     * below then do nothing. Both views are cleared in onDestroyView.
     */
    private TextureView mTextureView;
    private ImageView mPlayBtn;

    /**
     * A null image or audio file is stored as a null path. onCreateView then hides the video
     * controls and falls back to defaultImage, or hides the image when defaultImage is 0.
     */
    public static ContentFragment newInstance(String title, String subTitle, int score, File image, int defaultImage, File audio, int paddingBottom) {
        ContentFragment fragment = new ContentFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, subTitle);
        args.putInt(ARG_SCORE, score);
        args.putString(ARG_IMAGE, image != null ? image.getAbsolutePath() : null);
        args.putInt(ARG_DEFAULT_IMAGE, defaultImage);
        args.putString(ARG_AUDIO, audio != null ? audio.getAbsolutePath() : null);
        args.putInt(ARG_PADDING_BOTTOM, paddingBottom);
        fragment.setArguments(args);

        return fragment;
    }

    public ContentFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content, container, false);


        Bundle args = getArguments();

        // An empty or missing title hides the view entirely instead of leaving a blank line.
        String title = args.getString(ARG_TITLE, null);
        if (StringUtils.isNotEmpty(title)) {
            TextView titleView = view.findViewById(R.id.waypoint_title);
            titleView.setText(title);
        } else {
            view.findViewById(R.id.waypoint_title).setVisibility(View.GONE);
        }

        String subTitle = args.getString(ARG_SUBTITLE, null);
        TextView subTitleTextView = view.findViewById(R.id.waypoint_subtitle);
        if (StringUtils.isNotEmpty(subTitle)) {
            // A link movement method is needed so links in text parsed as HTML respond to taps.
            subTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
            subTitleTextView.setText(Utils.getTextOrHtml(subTitle));
        } else {
            subTitleTextView.setVisibility(View.GONE);
        }

        // A score of 0 hides the badge and its title.
        int score = args.getInt(ARG_SCORE, 0);
        updateScore(score, view);

        String image = args.getString(ARG_IMAGE, null);
        int defaultImage = args.getInt(ARG_DEFAULT_IMAGE, 0);
        // The parent is passed on, but only screen metrics are used to size the image.
        setupWaypointImage(container, view.findViewById(R.id.waypoint_image), image, defaultImage);

        String audio = args.getString(ARG_AUDIO, null);
        mPlayBtn = view.findViewById(R.id.btn_play_waypoint_video);
        // The play button hides itself on tap and asks the activity to start playback. The texture
        // view only gets this fragment as its listener when the file is a video.
        if (TourGuideMediaPlayer.isVideo(audio)) {
            mTextureView = view.findViewById(R.id.waypoint_texture_view);
            mTextureView.setSurfaceTextureListener(this);
            mTextureView.setVisibility(View.VISIBLE);

            mPlayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    // The cast throws if the host activity does not implement
                    // ContentFragmentCallback.
                    ContentFragmentCallback activity = (ContentFragmentCallback) getActivity();
                    if (activity != null) {
                        activity.startAudio();
                    }
                }
            });
        } else {
            mPlayBtn.setVisibility(View.GONE);
        }

        // Bottom padding comes from the arguments, or a 10dp default when the key is missing.
        view.findViewById(R.id.waypoint_detail).setPadding(0, 0, 0, getPaddingBottom());

        return view;
    }

    /**
     * Can be called with a null view after creation. It then uses getView() and returns quietly if
     * the view is already gone.
     */
    public void updateScore(int score, View view) {
        if (view == null) {
            view = getView();
            if (view == null) return;
        }
        if (score != 0) {
            view.findViewById(R.id.treasure_found_item).setVisibility(View.VISIBLE);
            view.findViewById(R.id.treasure_found_item_title).setVisibility(View.VISIBLE);
            View item = view.findViewById(R.id.treasure_found_item);
            // The badge layout may be an image, which draws the score as a drawable, or text,
            // which shows it as "+5" for a score of 5.
            if (item instanceof ImageView) {
                ((ImageView) item).setImageDrawable(new ImageScore(getActivity(), score));
            }else {
                ((TextView) item).setText("+" + score);
            }
        } else {
            view.findViewById(R.id.treasure_found_item).setVisibility(View.GONE);
            view.findViewById(R.id.treasure_found_item_title).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // References are dropped with the view, so later calls from the activity become no-ops.
        mTextureView = null;
        mPlayBtn = null;
    }

    private int getPaddingBottom() {
        // The default only applies when the arguments were not built by newInstance. For example,
        // at density 2.0 it gives 20 px.
        return getArguments().getInt(ARG_PADDING_BOTTOM,
                (int) (10 * getResources().getDisplayMetrics().density));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 2345 that came back with RESULT_OK are handled.
        if (requestCode == 2345 && resultCode == Activity.RESULT_OK) {
            int seekPos = data.getIntExtra("extra_position", 0);
            ContentFragmentCallback activity = (ContentFragmentCallback) getActivity();
            if (activity != null) {
                // A position equal to the duration means playback reached the end, so it rewinds.
                // For example, with a duration of 60000, 60000 seeks to 0. A position of 0 leaves
                // the current position unchanged.
                if (seekPos == activity.getDuration()) {
                    activity.seekTo(0);
                } else if (seekPos != 0) {
                    activity.seekTo(seekPos);
                }

                // Playback resumes only if the fullscreen player reported that it was still
                // playing.
                if (data.getBooleanExtra("extra_playing", false)){
                    activity.startAudio();
                }
            }
        }
    }

    public void startVideo() {
        // Reuses the play button's click path, so the button hides and the activity starts
        // playback exactly as on a user tap.
        View view = mPlayBtn;
        if (view != null) {
            view.performClick();
        }
    }

    public void hidePlayBtn() {
        ImageView view = mPlayBtn;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void showPlayBtn() {
    }

    public void stopVideo() {
        Bundle args = getArguments();
        // Reads the same media path that onCreateView checked.
        FullscreenVideo.stopFullscreenVideo(args.getString(ARG_AUDIO, null));
    }

    public void videoSizeChanged(Point point) {
        if (mTextureView != null) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            mTextureView.getLayoutParams().width = screenWidth;
            // Keeps the video's aspect ratio at full screen width. For example, a 1920x1080 video
            // on a 1080 px wide screen gets a height of 1080*1080/1920 = 607 after integer
            // division.
            mTextureView.getLayoutParams().height = (screenWidth * point.y) / point.x;
            mTextureView.requestLayout();
        }
    }

    public void hideVideo() {
        View view = mTextureView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void showVideo() {
        View view = mTextureView;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private void setupWaypointImage(ViewGroup parent, SimpleDraweeView imageView, String imageFile, int defaultImageId) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Uses the shorter screen side, so the image keeps the same size in landscape.
        int screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
        if (StringUtils.isNotEmpty(imageFile)) {
            File file = new File(imageFile);
            FileInputStream inputStream = null;
            try {
                inputStream = FileUtils.openInputStream(file);
                // Only the image dimensions are decoded, not the full bitmap. A null result means
                // the file could not be read as an image, and the default image is used instead.
                Pair<Integer, Integer> size = BitmapUtil.decodeDimensions(inputStream);

                if (size != null) {
                    imageView.getLayoutParams().width = screenWidth;
                    // Full width, with height scaled to the image's ratio. For example, an 800x600
                    // image at width 1080 gets a height of 600*1080/800 = 810.
                    imageView.getLayoutParams().height = size.second * screenWidth / size.first;
                    imageView.setImageURI(Uri.fromFile(file));
                    // Returns early so the default image below does not replace the loaded one.
                    return;
                }
            } catch (IOException e) {
                // A missing or unreadable file is only logged, and control falls through to the
                // default image.
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        }
        if (defaultImageId != 0) {
            imageView.getLayoutParams().width = screenWidth;
            // The default image gets a fixed 4:3 box, so 1080 px of width gives 810 px of height.
            imageView.getLayoutParams().height = 3 * screenWidth / 4;
            // Builds a resource URI from the app package and the drawable id so the drawee view
            // can load a resource.
            imageView.setImageURI(Uri.parse("res://" + LfyMaster.getInstance().getPackageName() + "/" + defaultImageId));
        } else {
            imageView.setVisibility(View.GONE);
        }

    }

    /**
     * This listener can be used to be notified when the surface texture
     * associated with this texture view is available.
     *
     * @param surface The surface returned by {@link TextureView#getSurfaceTexture()}
     * @param width   The width of the surface
     * @param height  The height of the surface
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Each surface callback records the latest surface for getTexture and passes this fragment
        // along, so the activity knows which page the surface belongs to.
        mSavedSurface = surface;
        ContentFragmentCallback activity = (ContentFragmentCallback) getActivity();
        if (activity != null) {
            activity.onSurfaceTextureAvailable(this, surface, width, height);
        }
    }

    /**
     * This listener can be used to be notified when the surface texture
     * associated with this texture view changes size.
     *
     * @param surface The surface returned by {@link TextureView#getSurfaceTexture()}
     * @param width   The new width of the surface
     * @param height  The new height of the surface
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        mSavedSurface = surface;
        ContentFragmentCallback activity = (ContentFragmentCallback) getActivity();
        if (activity != null) {
            activity.onSurfaceTextureSizeChanged(this, surface, width, height);
        }
    }

    /**
     * Invoked when the specified {@link SurfaceTexture} is about to be destroyed.
     * If returns true, no rendering should happen inside the surface texture after this method
     * is invoked. If returns false, the client needs to call {@link SurfaceTexture#release()}.
     * Most applications should return true.
     *
     * @param surface The surface about to be destroyed
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Cleared so getTexture never hands out a destroyed surface.
        mSavedSurface = null;
        ContentFragmentCallback activity = (ContentFragmentCallback) getActivity();
        if (activity != null) {
            return activity.onSurfaceTextureDestroyed(this, surface);
        }
        // With no activity attached, returning true lets the texture view release the surface
        // itself.
        return true;
    }

    /**
     * Invoked when the specified {@link SurfaceTexture} is updated through
     * {@link SurfaceTexture#updateTexImage()}.
     *
     * @param surface The surface just updated
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        mSavedSurface = surface;
        ContentFragmentCallback activity = (ContentFragmentCallback) getActivity();
        if (activity != null) {
            activity.onSurfaceTextureUpdated(this, surface);
        }
    }

    private SurfaceTexture mSavedSurface;

    /**
     * Returns null before the surface becomes available and after it is destroyed.
     */
    public SurfaceTexture getTexture() {
        return mSavedSurface;
    }

    /**
     * Must be implemented by the host activity. The fragment casts getActivity() to this type when
     * the play button is tapped, when a fullscreen result arrives and on every surface event.
     */
    public interface ContentFragmentCallback {
        void startAudio();

        void pauseAudio();

        int getDuration();

        void seekTo(int seekPos);

        int getCurrentPosition();

        void onSurfaceTextureAvailable(ContentFragment contentFragment, SurfaceTexture surface, int width, int height);

        void onSurfaceTextureSizeChanged(ContentFragment contentFragment, SurfaceTexture surface, int width, int height);

        boolean onSurfaceTextureDestroyed(ContentFragment contentFragment, SurfaceTexture surface);

        void onSurfaceTextureUpdated(ContentFragment contentFragment, SurfaceTexture surface);
    }
}
