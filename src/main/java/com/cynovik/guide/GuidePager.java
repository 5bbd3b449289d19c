/*
 * Shows the catalog items in a swipeable pager, one GuideDetailFrag per item, starting at the
 * index given in the intent. The list is copied from the SDK catalog once in onCreate, and the
 * adapter and the index lookups all work on that snapshot. The result is RESULT_OK, and its guide
 * id extra is updated to the page in front as the user swipes. Lifecycle events and
 * nickname-dialog calls are forwarded to one GuideDetailCallback, which the fragments reach
 * through getCallback.
 */
package com.cynovik.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cynovik.guide.fragment.GuideDetailCallback;
import com.cynovik.guide.fragment.GuideDetailFrag;
import com.cynovik.guide.fragment.NicknameDialog;
import com.cynovik.guide.fragment.RedeemFragment;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.util.ArrayList;

public class GuidePager extends BaseNavUpActivity implements GuideDetailFrag.ActivityCallback, NicknameDialog.NicknameCallback, RedeemFragment.RedeemCallback {

    private static final String TAG = "com.cynovik.guide.GuidePager";
    public static final String EXTRA_GUIDE_INDEX = "com.cynovik.guide.extra.index";

    ArrayList<LfyCatalogItem> mGuides;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    private GuideDetailCallback mCallback;
    /**
     * The result intent. setPrimaryItem keeps changing its guide id extra after setResult has
     * already been called in onCreate.
     */
    Intent mResultData = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, which can restore fragments, so getCallback never returns
        // null to a restored fragment.
        mCallback = new GuideDetailCallback(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_pager);

        // A copy, so later changes to the SDK catalog can't change the page count under the
        // adapter.
        mGuides = new ArrayList<>(LfyMaster.getInstance().getCatalogManager().getCatalogItems());

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Clamps an index that is too large to the last page. With an empty catalog the index
        // becomes -1 and no guide id is put in the result.
        int index = Math.min(mGuides.size() - 1, getIntent().getIntExtra(EXTRA_GUIDE_INDEX, 0));
        // false jumps straight to the page without a scroll animation.
        mViewPager.setCurrentItem(index, false);

        if (index >= 0) {
            mResultData.putExtra("com.cynovik.guide.id", mGuides.get(index).getId());
        }
        // RESULT_OK is set even if the user never swipes, so the caller still gets the starting
        // guide's id when the catalog isn't empty.
        setResult(Activity.RESULT_OK, mResultData);
    }

    @Override
    protected void navUpInternal() {
        // Navigates to the parent named in the manifest. CLEAR_TOP brings an existing parent
        // forward instead of stacking a new one.
        NavUtils.navigateUpTo(this,
                NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCallback.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallback.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCallback.destroy();
    }

    @Override
    public GuideDetailCallback getCallback() {
        return mCallback;
    }

    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * The fragment currently in front. It is null until setPrimaryItem first runs.
         */
        GuideDetailFrag mCurrentFrag;

        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for the position.
         * Positions index the mGuides snapshot.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return GuideDetailFrag.newInstance(mGuides.get(position).getId());
        }

        @Override
        public int getCount() {
            return mGuides.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // This runs again whenever the page in front changes, so the result id and the title
            // (treasure hunt or guide) always match the visible page. The cast holds because
            // getItem only creates GuideDetailFrag pages.
            super.setPrimaryItem(container, position, object);
            mCurrentFrag = (GuideDetailFrag) object;
            mResultData.putExtra("com.cynovik.guide.id", mCurrentFrag.getGuide().getId());

            setTitle(mCurrentFrag.getGuide().isGame() ? R.string.treasure_hunt : R.string.guide);
        }
    }

    @Override
    public int indexOfGuide(LfyCatalogItem thiz) {
        // indexOf compares with equals and returns -1 when the item isn't in the snapshot.
        return mGuides.indexOf(thiz);
    }

    @Override
    public LfyCatalogItem getGuide(int index) {
        return mGuides.get(index);
    }

    @Override
    public GuideDetailFrag getCurrentFrag() {
        return mSectionsPagerAdapter.mCurrentFrag;
    }

    @Override
    public void onRedeemDetach() {

    }

    @Override
    public void openRedeemGuide(LfyCatalogItem guide) {
        // The game starts only when the redeemed guide is the very same object as the one shown
        // and it is an outdoor game. In every other case this does nothing.
        GuideDetailFrag frag = getCurrentFrag();
        if (frag != null && guide == frag.getGuide() && guide.isOutdoorGame()) {
            frag.gameStarted(true);
        }
    }

    @Override
    public String getNickName() {
        // These nickname-dialog answers and events all come from the shared GuideDetailCallback.
        return mCallback.getNickName();
    }

    @Override
    public String getEmail() {
        return mCallback.getEmail();
    }

    @Override
    public String getDisclaimer(NicknameDialog nicknameDialog) {
        return mCallback.getDisclaimer(nicknameDialog);
    }

    @Override
    public boolean shouldAskForEmail() {
        return mCallback.shouldAskForEmail();
    }

    @Override
    public boolean shouldDisableNickname() {
        return mCallback.shouldDisableNickname();
    }

    @Override
    public boolean canPlaySolo() {
        return mCallback.canPlaySolo();
    }

    @Override
    public void onCancel(NicknameDialog nicknameDialog) {
        mCallback.onCancel(nicknameDialog);
    }

    @Override
    public void onEnterNickName(NicknameDialog nicknameDialog, String nickname, String email, boolean solo) {
        mCallback.onEnterNickName(nicknameDialog, nickname, email, solo);
    }
}
