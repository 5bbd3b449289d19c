/*
 * Shows one content of the indoor guide full screen by hosting an IndoorContentFrag and sending
 * every ContentInterface call to the IndoorGuideActivity that IndoorGuideActivity.getActivity
 * returns. That activity is required: without it the screen finishes before any layout is built.
 * Challenge-status changes reach the page through an EventBus subscription made in onCreate and
 * disposed in onDestroy. The show-way item posts ShowWayFindingEvent and finishes.
 */
package com.cynovik.museum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.util.EventBus;
import com.cynovik.museum.fragment.IndoorContentFrag;
import com.cynovik.sdk.core.model.Content;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * An indoor guide's content full screen: the pages and the player bar of the indoor screen
 * (IndoorContentFrag with its pages shown). The IndoorGuideActivity below it keeps the guide, the
 * current floor and the shared player, so it answers for the content; the challenge status it
 * posts shows here. "Show the way" asks its floor plan for the route to the region and goes back.
 */
public class IndoorContentActivity extends BaseNavUpActivity implements IndoorContentFrag.ContentInterface {
    private static final String EXTRA_CONTENT_INDEX = "extra_content_index";
    /**
     * Menu.FIRST is the id of the only menu item added here.
     */
    private static final int MENU_SHOW_WAY = Menu.FIRST;

    /**
     * A region's challenge status changed (null outside a game).
     */
    public static final class NewChallengeStatusEvent {
        public final NewChallengeStatus status;

        public NewChallengeStatusEvent(NewChallengeStatus status) {
            this.status = status;
        }
    }

    /**
     * Asks the floor plan for the way to its active region.
     */
    public static final class ShowWayFindingEvent {
    }

    private IndoorGuideActivity mGuideActivity;
    private IndoorContentFrag mContentFrag;
    private Disposable mStatusListener;

    /**
     * The caller gets its requestCode back in onActivityResult when the screen is left.
     */
    public static void openContent(Activity activity, int requestCode, int contentIndex) {
        // The content index travels as an int extra, which onCreate reads with -1 when it is
        // absent.
        activity.startActivityForResult(new Intent(activity, IndoorContentActivity.class)
                .putExtra(EXTRA_CONTENT_INDEX, contentIndex), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, since it decides whether the saved state is passed on.
        mGuideActivity = IndoorGuideActivity.getActivity();
        // Without the indoor screen (a new process started here) there is no content: its pages
        // are not restored either, as they would ask for it.
        super.onCreate(mGuideActivity != null ? savedInstanceState : null);
        if (mGuideActivity == null) {
            finish();
            return;
        }
        // A bare FrameLayout with the fragment_container id is the whole layout, so the fragment
        // manager can restore the fragment into it by that id.
        FrameLayout view = new FrameLayout(this);
        view.setId(R.id.fragment_container);
        setContentView(view);
        setTitle(mGuideActivity.getGuide().getTitle());

        // After a recreation the restored fragment is reused. Only a first start creates one from
        // the intent's index, seeding it with the current challenge status before it is added.
        mContentFrag = (IndoorContentFrag) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (mContentFrag == null) {
            int index = getIntent().getIntExtra(EXTRA_CONTENT_INDEX, -1);
            mContentFrag = IndoorContentFrag.newInstance(index, true);
            mContentFrag.updateTreasureStatus(getChallengeStatus(index));
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mContentFrag).commit();
        }
        // Events are observed on the main thread because the handler updates the fragment.
        mStatusListener = EventBus.getInstance().subscribeFor(NewChallengeStatusEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    // Only the status of the region shown here
                    if (event.status == null || event.status.getRegion() == mContentFrag.getContent()) {
                        // A null status always passes the check above.
                        mContentFrag.updateTreasureStatus(event.status);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate finished early because the guide screen was missing.
        if (mStatusListener != null) {
            mStatusListener.dispose();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The null check also covers the early-finish case.
        if (mGuideActivity != null && mGuideActivity.getGuide().hasWayFinding()) {
            menu.add(Menu.NONE, MENU_SHOW_WAY, Menu.NONE, R.string.indoor_show_way)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SHOW_WAY) {
            EventBus.getInstance().post(new ShowWayFindingEvent());
            finish();
            // Returning true consumes the item, so the base class doesn't handle it as well.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void navUpInternal() {
        finish();
    }

    // region ContentInterface: the indoor screen's, which follows the pages turned here

    @Override
    public void activateContent(int contentIndex) {
        // Both the guide screen and this page move to the new index, so going back shows the same
        // content.
        mGuideActivity.activateContent(contentIndex);
        mContentFrag.setContentIndex(contentIndex, false, null);
    }

    /**
     * The content is on screen already.
     */
    @Override
    public boolean shouldToggle(boolean state) {
        return false;
    }

    @Override
    public NewChallengeStatus getChallengeStatus(int contentIndex) {
        // Also used in onCreate, to seed a newly created fragment's status.
        return mGuideActivity.getChallengeStatus(contentIndex);
    }

    @Override
    public void showScoreboard() {
        mGuideActivity.showScoreboard();
    }

    @Override
    public boolean showPreviousNextButtons() {
        return mGuideActivity.showPreviousNextButtons();
    }

    @Override
    public void onMediaPlayed(int contentIndex) {
        mGuideActivity.onMediaPlayed(contentIndex);
    }

    @Override
    public Content getContent(int index) {
        return mGuideActivity.getContent(index);
    }

    @Override
    public String getLocale() {
        return mGuideActivity.getLocale();
    }

    @Override
    public int getContentCount() {
        return mGuideActivity.getContentCount();
    }

    @Override
    public void onChallengeClicked() {
        mGuideActivity.onChallengeClicked();
    }

    @Override
    public boolean isGame() {
        return mGuideActivity.isGame();
    }

    // endregion
}
