/*
 * Shows a single catalog guide. The activity looks up the guide by the id in its launching intent
 * and finishes if none is found. Otherwise it places a detail fragment under the tag "detail".
 * Most callback methods it implements are forwarded to one GuideDetailCallback, which also
 * receives the pause, result and destroy lifecycle events. The fragment reaches the guide and that
 * helper through the getters here.
 */
package com.cynovik.guide.normal;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;

import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.GuideDetailCallback;
import com.cynovik.guide.fragment.GuideDetailFrag;
import com.cynovik.guide.fragment.GuideDetailMapFrag;
import com.cynovik.guide.fragment.NicknameDialog;
import com.cynovik.guide.fragment.RedeemFragment;
import com.cynovik.guide.map.MapToolbar;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

public class GuideDetailActivity extends BaseNavUpActivity implements GuideDetailFrag.ActivityCallback, NicknameDialog.NicknameCallback, RedeemFragment.RedeemCallback, GuideDetailMapFrag.GuideDetailMapFragCallback {
	private static final String TAG = "GuideDetailActivity";
	public final static String FROM_MAP = "from_map";
	private GuideDetailCallback mCallback;
	private LfyCatalogItem mGuide;

	private MenuItem mInfo;
	private MenuItem mMap;
	private int mOrientation = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate so it already exists if fragments restored during that
		// call ask for it through getCallback.
		mCallback = new GuideDetailCallback(this);
		super.onCreate(savedInstanceState);
		String guideId = getIntent().getStringExtra("com.cynovik.guide.id");



		mGuide = LfyMaster.getInstance().getCatalogManager().findGuideById(guideId);

		mOrientation = getResources().getConfiguration().orientation;

		// A null guide leaves nothing to show, so the activity finishes before any layout is set;
		// the orientation above has still been recorded.
		if (mGuide == null) {
			finish();
			return;
		}

		setTitle(mGuide.getDefaultLocale().getTitle());
		setContentView(R.layout.activity_guide_detail);
		// Only on a fresh start: after recreation the fragment manager restores the existing
		// "detail" fragment, and replacing it here would throw away its restored state.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.main, GuideDetailFrag.newInstance(mGuide.getId()), "detail").commit();
		}

		findViewById(R.id.btn_back).setOnClickListener(view -> navUp());

		findViewById(R.id.action_directions).setOnClickListener(view -> {
			MapToolbar.navigateByGoogleMap(this, Utils.toLatLng(mGuide.getCoordinate()));
		});

	}

	@Override
	protected void navUpInternal() {
		// CLEAR_TOP returns to an existing MainActivity and removes the activities above it
		// instead of stacking another instance.
		NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	@Override
	protected void onPause() {
		super.onPause();
		mCallback.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The stored orientation follows a change only while the detail fragment is present;
		// otherwise it keeps its old value.
		if (mOrientation != newConfig.orientation && getCurrentFrag() != null) {
			mOrientation = newConfig.orientation;
		}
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
	public void onBackPressed() {
		// A back press first pops a fragment back-stack entry; the activity itself closes only
		// when there is nothing left to pop.
		if (!getSupportFragmentManager().popBackStackImmediate()) {
			super.onBackPressed();
		}
	}

	@Override
	public GuideDetailCallback getCallback() {
		return mCallback;
	}

	/**
	 * The index is ignored because this screen holds exactly one guide, matching indexOfGuide
	 * below, which always reports 0.
	 */
	@Override
	public LfyCatalogItem getGuide(int idx) {
		return this.mGuide;
	}

	@Override
	public GuideDetailFrag getCurrentFrag() {
		return (GuideDetailFrag) getSupportFragmentManager().findFragmentByTag("detail");
	}

	@Override
	public String getNickName() {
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
	public void onCancel(NicknameDialog dialog) {
		mCallback.onCancel(dialog);
	}

	@Override
	public void onEnterNickName(NicknameDialog dialog, String name, String email, boolean shouldDisplayName) {
		mCallback.onEnterNickName(dialog, name, email, shouldDisplayName);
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
	public void openRedeemGuide(LfyCatalogItem guide) {
		GuideDetailFrag guideDetailFrag = this.getCurrentFrag();
		// The == check compares references, so the game is marked started only when the redeemed
		// guide is the very object the fragment shows and it is an outdoor game.
		if (guideDetailFrag != null && guide == guideDetailFrag.getGuide() && guide.isOutdoorGame()) {
			guideDetailFrag.gameStarted(true);
		}
	}

	@Override
	public void onRedeemDetach() {

	}

	@Override
	public int indexOfGuide(LfyCatalogItem lfyCatalogItem) {
		return 0;
	}

	/**
	 * Marker clicks have no effect on this single-guide screen, and neither does a redeem detach.
	 */
	@Override
	public void onGuideMarkerClicked(LfyCatalogItem lfyCatalogItem) {

	}
}
