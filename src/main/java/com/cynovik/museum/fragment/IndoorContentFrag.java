/*
 * Shows one indoor content item, picked by index from the hosting activity, as a swipeable
 * ViewPager of per-content pages with a player bar anchored at the bottom. Navigation runs through
 * mPendingItemIndex: a previous/next tap or a settled swipe records the target and asks the
 * activity to activate it. When the new index arrives through setContentIndex, audio starts and
 * the pager moves, either at once or later from onPrepared/onError. onAttach must run first
 * because it resolves the callback, content and player that the view code uses. Challenge status
 * is pushed into the current page after each page selection and on resume.
 */
package com.cynovik.museum.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.common.annotation.KeepName;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.ContentFragment;
import com.cynovik.guide.game.AudioPlayer;
import com.cynovik.guide.media.PlayerBar;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.guide.tour.TourGuideMediaPlayer;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.view.GamePlayerBar;
import com.cynovik.guide.view.IndoorPlayerBar;
import com.cynovik.guide.view.TourPlayerBar;
import com.cynovik.museum.IndoorGuideActivity;
import com.cynovik.museum.NewChallengeStatus;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens to its own media player and to its pager, so playback and swipes both feed the same
 * pending-move logic.
 */
public class IndoorContentFrag extends Fragment implements TourGuideMediaPlayer.MediaPlayerCallback, ViewPager.OnPageChangeListener {
    private static final String TAG = IndoorContentFrag.class.getName();

    private static final String ARG_CONTENT_INDEX = "arg_content_index";
    private static final String ARG_SHOW_CONTENT = "arg_show_content";
    /**
     * Sentinel meaning "no page move in progress"; it sits below every pager index, so checks like
     * mPendingItemIndex > INVALID_ITEM_INDEX treat any real index, even -1, as pending.
     */
    private static final int INVALID_ITEM_INDEX = -100;
    /**
     * Stays -1 until onAttach reads it from the arguments.
     */
    private int mContentIndex = -1;
    /**
     * Target page of a move started by the buttons or a swipe that has not yet settled; while it
     * is set, further previous/next taps are ignored.
     */
    private int mPendingItemIndex = INVALID_ITEM_INDEX;
    private boolean mShowContent = true;
    /**
     * Kept so that a rebuilt player bar, and later status refreshes, can show the last status
     * again.
     */
    private String mChallengeStatusString;

    private Fragment mCurrentFrag;
    private TourGuideMediaPlayer mPlayer;
    private AudioPlayer mBackgroundPlayer;
    private Content mContent;
    private ContentInterface mCallback;
    private PlayerBar mPlayerBar;
    private ViewPager mViewPager;
    /**
     * Starts from the bottom bar dimension and follows the bar's real height via onLayoutChange;
     * used as bottom padding for new ContentFragment pages and web pages.
     */
    private int mPlayerBarHeight;

    /**
     * The index is read back in onAttach and the show flag in onViewCreated, so both survive
     * recreation through the arguments bundle.
     */
    public static IndoorContentFrag newInstance(int contentIndex, boolean showContent) {
        IndoorContentFrag fragment = new IndoorContentFrag();
        Bundle args = new Bundle();
        args.putInt(ARG_CONTENT_INDEX, contentIndex);
        args.putBoolean(ARG_SHOW_CONTENT, showContent);
        fragment.setArguments(args);
        return fragment;
    }

    public IndoorContentFrag() {
        // Required empty public constructor
    }

    /**
     * When declared in a layout without arguments, the content is shown by default only in
     * horizontal orientation; the index then falls back to -1 in onAttach.
     */
    @Override
    public void onInflate(@NonNull Context context, @NonNull AttributeSet attrs, @Nullable Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        if (savedInstanceState == null && getArguments() == null) {
            Bundle arguments = new Bundle();
            arguments.putBoolean(ARG_SHOW_CONTENT, IndoorGuideActivity.isHorizontal(getResources().getConfiguration()));
            setArguments(arguments);
        }

    }

    /**
     * Must be implemented by the hosting activity: onAttach casts the context to it and fails with
     * ClassCastException otherwise.
     */
    public interface ContentInterface {
        void activateContent(int contentIndex);
        boolean shouldToggle(boolean state);
        NewChallengeStatus getChallengeStatus(int contentIndex);
        void showScoreboard();
        boolean showPreviousNextButtons();
        void onMediaPlayed(int contentIndex);
        Content getContent(int index);
        String getLocale();
        int getContentCount();
        void onChallengeClicked();
        boolean isGame();
    }

    /**
     * Keeps the current bar when it can serve the new mode and rebuilds it otherwise. For example,
     * hiding content in a game while an IndoorPlayerBar is shown matches no branch, so
     * invalidatePlayerBar replaces it with a GamePlayerBar. When GuideApp.isLauschtour() holds,
     * the bar is only reconfigured, never replaced.
     */
    public void setContentVisibility(boolean showContent) {
        mShowContent = showContent;
        if (mViewPager != null) {
            mViewPager.setVisibility(showContent ? View.VISIBLE : View.GONE);
        }
        if (GuideApp.isLauschtour() && mPlayerBar != null) {
            mPlayerBar.setShowOnlyPlayer(showContent);
        } else if (showContent && mPlayerBar instanceof IndoorPlayerBar){
            mPlayerBar.setShowOnlyPlayer(true);
        } else if (!showContent && isGame() && mPlayerBar instanceof GamePlayerBar) {
            mPlayerBar.setShowOnlyPlayer(false);
        } else if (!showContent && !isGame() && mPlayerBar instanceof TourPlayerBar) {
            mPlayerBar.setShowOnlyPlayer(false);
        } else {
            // Recreate the player bar matching the current mode
            invalidatePlayerBar();
        }
    }

    /**
     * Reports false once detached, because mCallback is cleared in onDetach.
     */
    private boolean isGame() {
        return mCallback != null && mCallback.isGame();
    }

    /**
     * Does nothing before the view exists. Otherwise the old bar is removed, and a new one is
     * chosen: IndoorPlayerBar when content is shown, GamePlayerBar for games, TourPlayerBar for
     * tours. The new bar then gets the callback, content, stored status and button state again
     * before it is pinned to the bottom with CoordinatorLayout params.
     */
    private void invalidatePlayerBar() {
        ViewGroup parent = (ViewGroup) getView();
        if (parent == null) {
            return;
        }

        if (mPlayerBar != null) {
            parent.removeView((View) mPlayerBar);
        }

        if (mShowContent) {
            mPlayerBar = new IndoorPlayerBar(requireContext(), null);
            ((IndoorPlayerBar) mPlayerBar).init();
        } else if (isGame()) {
            mPlayerBar = new GamePlayerBar(requireContext(), null);
        } else {
            mPlayerBar = new TourPlayerBar(requireContext());
        }
        mPlayerBar.setCallback(mPlayerBarCallback);
        mPlayerBar.setContent(mContent, mChallengeStatusString);
        mPlayerBar.setShowPreviousNext(getButtonState());
        mPlayerBar.setShowOnlyPlayer(mShowContent);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        parent.addView((View) mPlayerBar, params);
    }

    /**
     * Also writes the index into the arguments so a recreated fragment restores it; this needs
     * arguments to exist. Audio, the bar and the pager are only touched when the activity returns
     * a different Content object for the index.
     */
    public void setContentIndex(int newIndex, boolean showContent, NewChallengeStatus challengeStatus) {
        if (mContentIndex != newIndex) {
            mContentIndex = newIndex;
            getArguments().putInt(ARG_CONTENT_INDEX, newIndex);
        }
        if (mCallback != null) {
            Content newContent = mCallback.getContent(mContentIndex);
            if (newContent != mContent) {
                mContent = newContent;
                boolean autoPlay = false;

                File contentAudio = mContent.getAudioFile();
                if (contentAudio != null) {
                    // autoPlay ends up true only when the content has an audio file and playMedia
                    // reports success; it decides below whether the pager move waits for the media
                    // callbacks.
                    boolean prepared = mPlayer.playMedia(mContent.getAudioFile().getAbsolutePath(), newContent.autoPlayAudio());
                    if (prepared) {
                        autoPlay = true;
                    }
                }

                // We should start background audio, even if content audio is not prepared
                if (mContent instanceof IndoorFloor) {
                    String bgAudio = ((IndoorFloor) mContent).getBackgroundAudio();
                    mBackgroundPlayer.playAudio(bgAudio, true, ((IndoorFloor) mContent).loopBackgroundAudio(), null);
                }

                // The status string is stored before the bar is updated so the bar and later
                // rebuilds both see it.
                mChallengeStatusString = challengeStatus != null ? challengeStatus.getStatusString() : null;
                if (mPlayerBar != null) {
                    mPlayerBar.setContent(mContent, mChallengeStatusString);
                }
                // A move started here with audio prepared is left to onPrepared/onError. Example:
                // Next on page 2 sets pending 3, the activity activates 3, audio prepares, so
                // nothing moves yet and onPrepared animates to 3. A move from elsewhere, or one
                // whose audio failed, jumps now, animated only when it was the pending target.
                if (mViewPager != null && (mPendingItemIndex != mContentIndex || !autoPlay)) {
                    mViewPager.getAdapter().notifyDataSetChanged();
                    setCurrentItem(mContentIndex, mPendingItemIndex == mContentIndex);
                }
            } else {
                // Same content as before: the pager already shows it, so any pending move is
                // considered done.
                mPendingItemIndex = INVALID_ITEM_INDEX;
            }
            if (mPlayerBar != null) {
                mPlayerBar.setShowPreviousNext(getButtonState());
                // Showing content also refreshes the treasure status and, through showContent,
                // asks the activity in portrait to toggle its layout.
                if (showContent) {
                    mChallengeStatusString = challengeStatus != null ? challengeStatus.getStatusString() : null;
                    mPlayerBar.setTreasureStatus(mChallengeStatusString);
                    mPlayerBarCallback.showContent();
                }
            }
        }
    }

    public void updateGameProgress(GameProgress progress) {
        if (mPlayerBar != null){
            mPlayerBar.updateGameProgress(progress);
        }
    }

    /**
     * Refreshes the bar, the current page and challengeFinished from one status. The flag is false
     * only when the status exists, has unfinished items and its region is completed; a null status
     * or zero unfinished gives true.
     */
    public void updateTreasureStatus(NewChallengeStatus challengeStatus) {
        mChallengeStatusString = challengeStatus != null ? challengeStatus.getStatusString() : null;
        if (mPlayerBar != null) {
            mPlayerBar.setTreasureStatus(mChallengeStatusString);
        }
        updateChallengeStatusInTemplate(challengeStatus);
        challengeFinished = !(challengeStatus != null && challengeStatus.getUnfinished() != 0 && challengeStatus.getRegion().isCompleted());
    }

    /**
     * False until updateTreasureStatus runs for the first time.
     */
    private boolean challengeFinished = false;
    public boolean isChallengeFinished() {
        return challengeFinished;
    }

    public Content getContent() {
        return mContent;
    }

    public int getContentIndex() {
        return mContentIndex;
    }

    /**
     * Runs before any view code: it resolves the index (-1 if absent), the activity callback, the
     * content and the shared player. Fading and progress saving are set on the player each time
     * the fragment attaches.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContentIndex = getArguments().getInt(ARG_CONTENT_INDEX, -1);
        mCallback = (ContentInterface) context;
        mContent = mCallback.getContent(mContentIndex);
        mPlayer = IndoorGuideActivity.getPlayer(this);
        if (mPlayer != null) {
            mPlayer.setFadeAudios(true);
            mPlayer.setSaveProgress(BuildConfig.SAVE_INDOOR_AUDIO_PROGRESS);
        }
        mBackgroundPlayer = AudioPlayer.getInstance(context);
    }

    /**
     * With 5 items: index 0 or below gives NEXT, index 4 gives PREVIOUS, index 2 gives ALL. The
     * activity can turn the buttons off entirely, which gives NONE.
     */
    private PlayerBar.PreviousNextButtonState getButtonState() {
        if (!mCallback.showPreviousNextButtons()) {
            return PlayerBar.PreviousNextButtonState.NONE;
        }
        if (mContentIndex <= 0) {
            return PlayerBar.PreviousNextButtonState.NEXT;
        }
        if (mContentIndex >= mCallback.getContentCount() - 1) {
            return PlayerBar.PreviousNextButtonState.PREVIOUS;
        }
        return PlayerBar.PreviousNextButtonState.ALL;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_indoor_content_detail, container, false);
    }

    /**
     * The bar from the layout is configured first, then setContentVisibility may swap it for
     * another bar type. The page listener is added only after the initial setCurrentItem, so that
     * first positioning is never reported to onPageScrollStateChanged.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mViewPager = view.findViewById(R.id.content_pager);
        mPlayerBarHeight = getResources().getDimensionPixelSize(R.dimen.indoor_guide_bottom_bar);
        mPlayerBar = view.findViewById(R.id.layout);
        mPlayerBar.setCallback(mPlayerBarCallback);
        mPlayerBar.setContent(mContent, mChallengeStatusString);
        mPlayerBar.setShowPreviousNext(getButtonState());

        // A missing flag hides the content.
        setContentVisibility(getArguments().getBoolean(ARG_SHOW_CONTENT, false));
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the primary page reaches the resumed
        // state, and the others stay started.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            // The content each page was made for: after a floor change a position holds another
            // floor's content, which needs a page (and a page id) of its own.
            private final Map<Object, Content> mPageContents = new WeakHashMap<>();

            // FragmentPagerAdapter tags and reuses page fragments by this id, so a region keeps
            // its page wherever it sits. Other content falls back to the position.
            @Override
            public long getItemId(int position) {
                // Pages show regions, whose ids are unique across the floors.
                Content content = mCallback.getContent(position);
                return content instanceof IndoorRegion ? ((IndoorRegion) content).getIdLong() : position;
            }

            // Looks up the content a page was built for and returns its current position, or
            // POSITION_NONE if that content is gone or unknown. notifyDataSetChanged therefore
            // drops pages of a previous floor and rebuilds them; the lookup scans every position.
            @Override
            public int getItemPosition(@NonNull Object object) {
                Content content = mPageContents.get(object);
                for (int i = 0; content != null && i < getCount(); i++) {
                    if (mCallback.getContent(i) == content) {
                        return i;
                    }
                }
                return POSITION_NONE;
            }

            // Records which content each new page shows, for getItemPosition.
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = getPage(position);
                mPageContents.put(fragment, mCallback.getContent(position));
                return fragment;
            }

            // Picks one of three page types. Locked, not yet completed game content gets a text
            // placeholder. Content with a page file gets a web page given the file URL, title and
            // position. Anything else gets a ContentFragment whose last argument is the current
            // bar height.
            private Fragment getPage(int position) {
                Fragment fragment;
                Content content = mCallback.getContent(position);
                if (isGame() && content.isLocked() && !content.isCompleted()) {
                    fragment = new TextViewFragment();
                    Bundle args = new Bundle();
                    args.putString("arg_text", getString(R.string.future_pin_popup_snippet));
                    fragment.setArguments(args);
                    return fragment;
                }
                if (content.getPageFile() != null) {
                    fragment = new WebViewFragmentWithPadding();
                    Bundle args = new Bundle();
                    args.putString("arg_webview_url", "file:///" + content.getPageFile().getAbsolutePath());
                    args.putString("arg_title", content.getTitle());
                    args.putInt("arg_index", position);
                    fragment.setArguments(args);
                    return fragment;
                }

                return ContentFragment.newInstance(
                    content.getTitle(),
                    content.getSubtitle(),
                    0, // no need to specify background color
                    content.getImageFile(),
                    0, // we don't have thumbnail image
                    null, // image list is not applied here
                    mPlayerBarHeight);
            }

            // Empty while detached, so the pager shows no pages.
            @Override
            public int getCount() {
                return mCallback != null ? mCallback.getContentCount() : 0;
            }

            // Tracks the page now in front. The status refresh is posted so it runs after the
            // pager finishes this pass, and it uses mContentIndex rather than the pager position.
            @Override
            public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                super.setPrimaryItem(container, position, object);
                mCurrentFrag = (Fragment) object;
                if (mViewPager != null && mCallback != null) {
                    mViewPager.post(() -> {
                        if (mCallback != null) {
                            updateChallengeStatusInTemplate(mCallback.getChallengeStatus(mContentIndex));
                        }
                    });
                }
            }
        });
        mViewPager.setCurrentItem(mContentIndex);
        mViewPager.addOnPageChangeListener(this);

        // The stored status is kept so that a rebuilt bar can show it again.
    }

    /**
     * Registers for media callbacks on every resume and refreshes the bar. The status push is
     * posted so it reaches the current page once layout has settled.
     */
    @Override
    public void onResume() {
        super.onResume();
        mPlayer.setMediaCallback(this);
        mPlayerBar.update(true);
        if (mViewPager != null && mCallback != null) {
            mViewPager.post(() -> {
                updateChallengeStatusInTemplate(mCallback.getChallengeStatus(mContentIndex));
            });
        }
    }

    /**
     * Unhooks the bar and the pager. Dropping the adapter releases the page fragments, and nulling
     * the views makes the media callbacks skip view work.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPlayerBar.setCallback(null);
        mPlayerBar = null;
        mViewPager.setAdapter(null);
        mViewPager.removeOnPageChangeListener(this);
        mViewPager = null;
    }

    /**
     * After this, callbacks that check mCallback do nothing, and isGame reports false.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
        mPlayer = null;
        mBackgroundPlayer = null;
    }

    // Begin Media Callbacks
    @Override
    public void onStart(String mediaUrl) {}

    /**
     * Finishes a move deferred by setContentIndex. For example, pending 3 moves the pager to 3
     * with animation once the audio is prepared.
     */
    @Override
    public void onPrepared(String mediaUrl) {
        if (mPlayerBar != null) {
            mPlayerBar.update(true);
        }
        if (mViewPager != null && mPendingItemIndex > INVALID_ITEM_INDEX) {
            mViewPager.getAdapter().notifyDataSetChanged();
            setCurrentItem(mPendingItemIndex, true);
        }
    }

    /**
     * When the current content has no audio file, the player is handed null to clear it.
     * Completion then goes to the bar and to the activity with the current index.
     */
    @Override
    public void onMediaPlayed(String mediaUrl) {
        if (mPlayer != null && mContent.getAudioFile() == null) {
            mPlayer.playMedia(null, false);
        }
        if (mPlayerBar != null) {
            mPlayerBar.onComplete();
        }
        if (mCallback != null) {
            mCallback.onMediaPlayed(mContentIndex);
        }
    }

    /**
     * Treated like onPrepared for navigation, so failed audio does not leave a move stuck pending.
     */
    @Override
    public void onError(String error) {
        if (mPlayerBar != null) {
            mPlayerBar.onError();
        }
        if (mViewPager != null && mPendingItemIndex > INVALID_ITEM_INDEX) {
            mViewPager.getAdapter().notifyDataSetChanged();
            setCurrentItem(mPendingItemIndex, true);
        }
    }

    @Override
    public void onAudioFocusLoss() {
        if (mPlayerBar != null) {
            mPlayerBar.update(true);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) { }
    @Override
    public void showVideoDisplay() { }
    @Override
    public void hideVideoDisplay() { }
    // End Media Callback


    // Begin Player bar callback
    private PlayerBar.PlayerBarCallback mPlayerBarCallback = new PlayerBar.PlayerBarCallback() {
        // A track that ended exactly at its duration is rewound to 0 first. Background audio
        // resumes together with the main player.
        @Override
        public void start() {
            if (mPlayer.getCurrentPosition() == mPlayer.getDuration()) {
                mPlayer.seekTo(0);
            }
            mPlayer.start();
            mBackgroundPlayer.start();
        }

        @Override
        public void pause() {
            mPlayer.pause();
            mBackgroundPlayer.pause();
        }

        @Override
        public int getDuration() {
            return mPlayer.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return mPlayer.getCurrentPosition();
        }

        @Override
        public void seekTo(int position) {
            mPlayer.seekTo(position);
        }

        // Uses canPause as the playing state.
        @Override
        public boolean isPlaying() {
            return mPlayer.canPause();
        }

        @Override
        public boolean isPrepared() {
            return mPlayer.isPrepared();
        }

        @Override
        public boolean isCompleted() {
            return mPlayer.isCompleted();
        }

        // Ignored while another move is pending. Otherwise the target is current - 1 (for example
        // page 3 gives 2), and the activity is asked to activate it.
        @Override
        public void onPreviousClicked() {
            if (mPendingItemIndex != INVALID_ITEM_INDEX) {
                return;
            }
            mPendingItemIndex = mViewPager.getCurrentItem() - 1;
            mCallback.activateContent(mPendingItemIndex);
        }

        // Same as previous, with current + 1 as the target.
        @Override
        public void onNextClicked() {
            if (mPendingItemIndex != INVALID_ITEM_INDEX) {
                return;
            }
            mPendingItemIndex = mViewPager.getCurrentItem() + 1;
            mCallback.activateContent(mPendingItemIndex);
        }

        @Override
        public void toggleFullscreen() {
        }

        @Override
        public boolean isFullscreen() {
            return false;
        }

        // Only portrait triggers the toggle; in horizontal layouts the content is already visible.
        @Override
        public void showContent() {
            if (!IndoorGuideActivity.isHorizontal(getResources().getConfiguration())) {
                if (mCallback != null) {
                    mCallback.shouldToggle(false);
                }
            }
        }

        @Override
        public void onChallengeClicked() {
            if (mCallback != null) {
                mCallback.onChallengeClicked();
            }
        }

        // Stores the bar's real height for later pages and web padding; pages already built keep
        // their old value.
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            mPlayerBarHeight = bottom - top;
            Log.d(TAG, "onLayoutChange, player bar height: " + mPlayerBarHeight);
        }

        @Override
        public void showScoreboard() {
            if (mCallback != null) {
                mCallback.showScoreboard();
            }
        }
    };

    /**
     * Clears the pending move at once when no animated scroll will follow, meaning the pager is
     * already there or the move is instant. Otherwise the scroll's idle state clears it in
     * onPageScrollStateChanged. Example: from 2 to 3 animated, it stays pending until idle.
     */
    private void setCurrentItem(int index, boolean animated) {
        int currentItem = mViewPager.getCurrentItem();
        mViewPager.setCurrentItem(index, animated);
        if (currentItem == index || !animated) {
            mPendingItemIndex = INVALID_ITEM_INDEX;
        }
    }

    // Begin ViewPager.OnPageChangeListener
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    /**
     * Idle with no pending move means the user swiped, so the new page becomes pending and is
     * activated, and its status is shown. Idle with a pending move ends a programmatic animated
     * move and clears it.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && mCallback != null) {
            if (mPendingItemIndex == INVALID_ITEM_INDEX) {
                int currentItem = mViewPager.getCurrentItem();
                mPendingItemIndex = currentItem;
                mCallback.activateContent(currentItem);
                updateTreasureStatus(mCallback.getChallengeStatus(currentItem));
            } else {
                mPendingItemIndex = INVALID_ITEM_INDEX;
            }
        }
    }

    /**
     * Web pages get the status via JavaScript; ContentFragment pages get the score and the hint
     * text. Other page types, such as the text placeholder, are left as they are.
     */
    private void updateChallengeStatusInTemplate(NewChallengeStatus status) {
        if (mCallback == null || mViewPager == null) {
            return;
        }
        if (mCurrentFrag != null && status != null) {
            if (mCurrentFrag instanceof IndoorContentFrag.WebViewFragmentWithPadding) {
                ((WebViewFragmentWithPadding) mCurrentFrag).updateChallengeStatus(status);
            } else if (mCurrentFrag instanceof ContentFragment) {
                ((ContentFragment) mCurrentFrag).updateScore(status.getScore(), null);
                updateChallengeStatus(status);
            }
        }
    }

    /**
     * Needs the current page's view to contain the hint_challenge_status text view. The checkmark
     * is added when the game is finished or nothing is unfinished, and tapping the hint forwards
     * to the activity.
     */
    private void updateChallengeStatus(NewChallengeStatus challengeStatus) {
        View rootView = mCurrentFrag.getView();
        TextView textView;
        if (rootView != null) {
            textView = rootView.findViewById(R.id.hint_challenge_status);
            textView.setText(challengeStatus.getStatusString());
            if (challengeStatus.getGameFinished() || challengeStatus.getUnfinished() == 0) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkmark, 0);
            }
            textView.setOnClickListener(v -> {
                if (mCallback != null) {
                    mCallback.onChallengeClicked();
                }
            });
        } else {
            Log.i(TAG, "updateChallengeStatus view null");
        }

    }

    /**
     * Web page for content with a page file. Scripts sent before the page finishes loading are
     * queued, and only the most recent one is kept.
     */
    public static class WebViewFragmentWithPadding extends Fragment {

        private ContentInterface mCallback;
        private boolean mPageFinished;
        private String mJsToExecute;

        public WebViewFragmentWithPadding() { }

        @SuppressLint("SetJavaScriptEnabled")
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Reset for each new WebView so scripts wait for its own load.
            mPageFinished = false;
            WebView webView = new WebView(getContext());
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            // Set this, html without view-port should fill the screen
            webView.getSettings().setUseWideViewPort(false);
            webView.getSettings().setLoadWithOverviewMode(false);
            // disable zoom in webview
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDisplayZoomControls(false);

            // Follows the system night mode when the WebView supports forced dark; in dark mode it
            // darkens only pages that offer a dark theme, where that strategy is supported.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                    case Configuration.UI_MODE_NIGHT_NO:
                    case Configuration.UI_MODE_NIGHT_UNDEFINED:
                        WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
                        break;
                    case Configuration.UI_MODE_NIGHT_YES:
                        WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                            WebSettingsCompat.setForceDarkStrategy(
                                    webView.getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
                        }
                        break;
                }
            }

            // The content title becomes the accessibility label, with "Content" when no title is
            // given.
            webView.setContentDescription(getArguments().getString("arg_title", "Content"));
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url == null) {
                        return true;
                    }
                    Uri uri = Uri.parse(url);
                    if (StringUtils.equalsIgnoreCase(uri.getScheme(), "cynovik")
                            && StringUtils.equalsIgnoreCase(uri.getHost(), "challenge_pressed")) {
                        if (requireActivity() instanceof ContentInterface) {
                            ((ContentInterface) requireActivity()).onChallengeClicked();
                        }
                        return true;
                    }
                    view.loadUrl(url);
                    return true;
                }

                // The first load to finish flushes the queued script and applies bottom padding.
                @Override
                public void onPageFinished(final WebView view, String url) {
                    // After page load, run pending script and update bottom padding
                    mPageFinished = true;
                    if (mJsToExecute != null) {
                        executeJs(mJsToExecute);
                        mJsToExecute = null;
                    }
                    updatePagePadding();
                }
            });
            // Exposed to the page as "Lfy"; getPoint returns the JSON of the content at this
            // page's index. @Keep and @KeepName stop shrinking from renaming the method the page
            // calls, and WebView invokes it on a background thread.
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                @Keep
                @KeepName
                public String getPoint() {
                    int contentIndex = getArguments().getInt("arg_index", 0);
                    Content content = mCallback.getContent(contentIndex);
                    return content != null ? content.getJson() : null;
                }
            }, "Lfy");
            webView.loadUrl(getArguments().getString("arg_webview_url"));
            return webView;
        }

        /**
         * The first status is sent here; since no view exists yet, executeJs only queues it for
         * onPageFinished.
         */
        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            if (context instanceof ContentInterface) {
                mCallback = (ContentInterface) context;
                updateChallengeStatus(mCallback.getChallengeStatus(getArguments().getInt("arg_index", 0)));
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mCallback = null;
        }

        /**
         * Number and unfinished count are reported as 0 until the region is completed. Example:
         * not finished, 3, 1, 20 points, locale "de" gives
         * {"gameFinished":0,"number":3,"unfinished":1,"pointsEarned":20,"languageCode":"de"}. The
         * script sets window.challengeStatus to it and calls the page's updateChallengeStatus with
         * the same JSON as a string.
         */
        void updateChallengeStatus(NewChallengeStatus challengeStatus) {
            if (mCallback == null || challengeStatus == null)
                return;
            int number = challengeStatus.getRegion().isCompleted() ? challengeStatus.getNumber() : 0;
            int unfinished = challengeStatus.getRegion().isCompleted() ? challengeStatus.getUnfinished() : 0;
            String status = String.format("{\"gameFinished\":%s,\"number\":%s,\"unfinished\":%s,\"pointsEarned\":%s,\"languageCode\":\"%s\"}",
                challengeStatus.getGameFinished() ? 1 : 0,
                number,
                unfinished,
                challengeStatus.getScore(),
                mCallback.getLocale());
            executeJs(String.format("window.challengeStatus=%s; updateChallengeStatus('%s')", status, status));
        }

        /**
         * Converts the parent's bar height from pixels to CSS pixels by dividing by density; for
         * example, 168 at density 3.0 gives 56.0px. This requires the parent fragment to be an
         * IndoorContentFrag.
         */
        private void updatePagePadding() {
            if (!mPageFinished) {
                return;
            }
            WebView webView = (WebView) getView();
            if (webView != null) {
                int paddingBottomDpi = ((IndoorContentFrag) getParentFragment()).mPlayerBarHeight;
                float density = getResources().getDisplayMetrics().density;
                webView.evaluateJavascript("document.body.style.paddingBottom = '" + (paddingBottomDpi / density) + "px';",
                                           value -> {});
            }
        }

        /**
         * Without a view or before the page finishes, the script is stored in place of any earlier
         * one and runs from onPageFinished.
         */
        public void executeJs(String js) {
            WebView webView = (WebView) getView();
            if (webView == null) {
                mJsToExecute = js;
                return;
            }
            if (!mPageFinished) {
                mJsToExecute = js;
                return;
            }
            webView.evaluateJavascript(js,null);
        }
    }

    /**
     * Placeholder page that shows centered black text; the "arg_text" argument replaces the
     * default resource text set just before it.
     */
    public static class TextViewFragment extends Fragment {
        public TextViewFragment(){

        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView resultView = new TextView(getContext());
            resultView.setGravity(Gravity.CENTER);
            resultView.setText(R.string.future_pin_popup_snippet);
            resultView.setTextSize(20);
            resultView.setTextColor(Color.BLACK);
            resultView.setText(getArguments().getString("arg_text"));
            return resultView;
        }
    }

}
