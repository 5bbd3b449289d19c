/*
 * Hosts the blog screen and answers the blog's link callbacks and the redeem form's callbacks. The
 * title from the intent replaces the default one only when it is given. Up prefers an activity
 * class named by string in the intent, and falls back to the manifest parent when the extra is
 * absent or the class can't be loaded. Tour links and redeemed guides both open
 * GuideDetailActivity, keyed by an id.
 */
package com.cynovik.museum;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;

import com.cynovik.guide.BaseBlogActivity;
import com.cynovik.guide.Constants;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.RedeemFragment;
import com.cynovik.guide.manager.BlogManager;
import com.cynovik.guide.normal.GuideDetailActivity;
import com.cynovik.sdk.core.model.LfyCatalogItem;

/**
 * The blog screen of the drawer. Its title comes from the extra BlogActivity_extra_title; Up goes to
 * the activity named in extra_parent_activity_class, else the manifest parent. The blog's links
 * open a tour, the redeem form, or the guide a redeemed code gives.
 */
public class BlogActivity extends BaseBlogActivity implements BlogManager.BlogCallback, RedeemFragment.RedeemCallback {
    public static final String EXTRA_TITLE = "BlogActivity_extra_title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra keeps whatever title the base class set.
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
    }

    @Override
    protected void navUpInternal() {
        if (getIntent().hasExtra(Constants.EXTRA_PARENT_ACTIVITY_CLASS)) {
            try {
                // The extra holds a fully qualified class name; CLEAR_TOP brings an existing
                // instance of that activity forward instead of stacking a new one.
                NavUtils.navigateUpTo(this,
                        new Intent(this, Class.forName(getIntent().getStringExtra(Constants.EXTRA_PARENT_ACTIVITY_CLASS)))
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return;
            } catch (ClassNotFoundException error) {
                // A name that doesn't resolve falls through to the manifest parent below.
                error.printStackTrace();
            }
        }

        NavUtils.navigateUpTo(this,
                NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * cynovik://show_tour/<id>: the guide's detail screen, which closes itself for an unknown id.
     */
    @Override
    public void openTour(int id) {
        // The int id is sent as a string under INTENT_ID.
        startActivity(new Intent(this, GuideDetailActivity.class)
                .putExtra(Constants.INTENT_ID, String.valueOf(id)));
    }

    /**
     * cynovik://show_redeem: the redeem form over the blog.
     */
    @Override
    public void openRedeem() {
        // The form is added over main_content rather than replacing it, and is put on the back
        // stack, so Back removes it and the blog is shown again.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_content, RedeemFragment.newInstance(null), "redeem_dialog")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("redeem")
                .commit();
    }

    @Override
    public void openRedeemGuide(LfyCatalogItem item) {
        // A redeemed code opens the same detail screen as a tour link, with the item's own id.
        startActivity(new Intent(this, GuideDetailActivity.class)
                .putExtra(Constants.INTENT_ID, item.getId()));
    }

    @Override
    public void onRedeemDetach() {
        // Nothing on this screen depends on the redeem form.
    }
}
