/*
 * Shared base for activities with an Up arrow. Subclasses implement navUpInternal, and both the
 * action bar's home item and any direct call to navUp end there. onPostCreate sets the orientation
 * and the arrow after the subclass's onCreate has run. attachBaseContext wraps the context through
 * GuideApp.localeManager before the activity uses it.
 */
package com.cynovik.guide;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens with an Up arrow in the action bar: Up (the arrow, or a subclass's own back
 * button through navUp) runs the subclass's navUpInternal. The extra extra_disable_nav_up hides the
 * arrow. Phones are held in portrait, or in landscape when a subclass sets mOnlyLandscape in
 * onCreate. Shows the app's language.
 */
public abstract class BaseNavUpActivity extends AppCompatActivity {

    /**
     * Read only in onPostCreate, so setting it any later has no effect.
     */
    protected boolean mOnlyLandscape;

    protected abstract void navUpInternal();

    public void navUp() {
        // The single entry point through which both the home item and subclass buttons reach
        // navUpInternal.
        navUpInternal();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapped before the activity is attached, so resources this activity resolves come from
        // the context that localeManager returns.
        super.attachBaseContext(GuideApp.localeManager.setLocale(base));
    }

    /**
     * Runs after the subclass's onCreate, so its mOnlyLandscape and its own action bar (a Toolbar
     * set in onCreate) are taken into account.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (mOnlyLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (!GuideApp.sIsTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The extra defaults to false, so the arrow shows unless the caller asks to hide it.
            actionBar.setDisplayHomeAsUpEnabled(!getIntent().getBooleanExtra(Constants.EXTRA_DISABLE_NAV_UP, false));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navUp();
            // Returning true marks the item handled, so the default Up handling does not run as
            // well.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
