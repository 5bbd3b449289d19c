/*
 * Shows the bundled about page in a web view fragment. On navigating up, it goes to the activity
 * class named in the launching intent's extra, or to the manifest-declared parent when that extra
 * is absent or its class cannot be loaded.
 */
package com.cynovik.guide;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.core.app.NavUtils;

import com.cynovik.guide.fragment.SimpleWebViewFragment;

public class AboutActivity extends BaseNavUpActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(R.string.app_name);

        FrameLayout layout = new FrameLayout(this);
        // The frame gets this id so the fragment transaction below can add into it.
        layout.setId(R.id.fragment_container);
        setContentView(layout);

        getSupportFragmentManager().beginTransaction().add(
                R.id.fragment_container,
                SimpleWebViewFragment.newInstance("file:///android_asset/about_company.html", false, 0))
                .commit();
    }

    @Override
    protected void navUpInternal()
    {
        if (getIntent().hasExtra(Constants.EXTRA_PARENT_ACTIVITY_CLASS))
        {
            try
            {
                // The extra must hold a full binary class name for Class.forName to load it;
                // CLEAR_TOP drops any activities above that parent in the task.
                NavUtils.navigateUpTo(this,
                        new Intent(this, Class.forName(getIntent().getStringExtra(Constants.EXTRA_PARENT_ACTIVITY_CLASS)))
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                return;
            }
            catch (ClassNotFoundException error)
            {
                // A bad class name falls through to the default parent below instead of leaving
                // the screen stuck.
                error.printStackTrace();
            }
        }

        NavUtils.navigateUpTo(this,
                NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
