/*
 * Shows one web page in a fragment, loaded from either a remote URL or a string passed in
 * directly. The two static factories put the title, the content source and two flags into the
 * launching intent. onCreate reads them back to set up the window, build the fragment and set the
 * title. The back key walks the page's history before leaving, and up navigation can go to a
 * parent class named in the intent.
 */
package com.cynovik.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.app.NavUtils;

import com.cynovik.guide.fragment.SimpleWebViewFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebViewActivity extends BaseNavUpActivity {
    private static final String TAG = "WebViewActivity";

    /**
     * Keys carry the class tag as a prefix, e.g. "WebViewActivity_url", so they stay distinct from
     * other extras on the same intent.
     */
    private static final String EXTRA_TITLE = TAG + "_title";
    private static final String EXTRA_URL = TAG + "_url";
    private static final String EXTRA_DATA = TAG + "_data";
    private static final String EXTRA_ENABLE_BUTTONS = TAG + "_enableButtons";
    private static final String EXTRA_ACTION_BAR_OVERLAY = TAG + "_actionBarOverlay";

    /**
     * Builds the intent for a remote page; onCreate uses the URL ahead of any data extra.
     */
    public static Intent createWithTitleAndUrl(Context context, String title, String url, boolean enableButtons, boolean actionBarOverlay) {
        return new Intent(context, WebViewActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_ENABLE_BUTTONS, enableButtons)
                .putExtra(EXTRA_ACTION_BAR_OVERLAY, actionBarOverlay);
    }

    /**
     * Builds the intent for showing a string directly; onCreate uses it only when no URL extra is
     * present.
     */
    public static Intent createWithTitleAndData(Context context, String title, String data, boolean enableButtons, boolean actionBarOverlay) {
        return new Intent(context, WebViewActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_DATA, data)
                .putExtra(EXTRA_ENABLE_BUTTONS, enableButtons)
                .putExtra(EXTRA_ACTION_BAR_OVERLAY, actionBarOverlay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overlay must be requested before super.onCreate and setContentView, since requesting
        // a window feature after content is set throws. Both the platform and support variants are
        // requested.
        if (getIntent().getBooleanExtra(EXTRA_ACTION_BAR_OVERLAY, false)) {
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }
        super.onCreate(savedInstanceState);

        // The container is created in code and given the fragment_container id, so the transaction
        // below and onBackPressed can both find the fragment.
        FrameLayout view = new FrameLayout(this);
        view.setId(R.id.fragment_container);
        setContentView(view);

        String url = getIntent().getStringExtra(EXTRA_URL);
        SimpleWebViewFragment fragment;
        if (url != null) {
            if (url.endsWith(".pdf")) {
                try {
                    url = "https://drive.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            fragment = SimpleWebViewFragment.newInstance(url, getIntent().getBooleanExtra(EXTRA_ENABLE_BUTTONS, true), 0);
        } else {
            // With no URL the data extra is shown; in both branches the buttons flag defaults to
            // true.
            fragment = SimpleWebViewFragment.newInstanceWithData(getIntent().getStringExtra(EXTRA_DATA), getIntent().getBooleanExtra(EXTRA_ENABLE_BUTTONS, true));
        }
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();

        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
    }

    @Override
    public void onBackPressed() {
        SimpleWebViewFragment fragment = (SimpleWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Back first steps through the page history; the activity closes only when there is no
        // history or no fragment.
        if (fragment == null || !fragment.canGoBack()) {
            super.onBackPressed();
        } else {
            fragment.goBack();
        }
    }

    @Override
    protected void navUpInternal() {
        // A parent class name in the intent overrides the manifest parent. If that class cannot be
        // loaded, control falls through to the declared parent. CLEAR_TOP returns to an existing
        // instance of the parent rather than stacking a new one.
        if (getIntent().hasExtra("extra_parent_activity_class")) {
            try {
                Intent intent = new Intent(this, Class.forName(getIntent().getStringExtra("extra_parent_activity_class")))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, intent);
                return;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

}
