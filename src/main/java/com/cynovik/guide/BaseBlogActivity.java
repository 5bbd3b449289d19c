/*
 * Hosts a blog view in a frame that BlogManager fills, and is landscape only. The blog is shown on
 * first creation, and shown again each time the announcement manager emits an update. The update
 * subscription is opened in onResume and disposed in onPause, so updates arrive only while the
 * activity is resumed. Navigating up closes the blog through BlogManager instead of going to a
 * parent activity.
 */
package com.cynovik.guide;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.cynovik.guide.manager.BlogManager;
import com.cynovik.sdk.core.LfyMaster;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class BaseBlogActivity extends BaseNavUpActivity implements Consumer<LfyMaster.LfyAnnouncementManager>
{
    private static final String TAG = BaseBlogActivity.class.getSimpleName();

    /**
     * Set in each onResume and disposed in the onPause that follows, so a new subscription
     * replaces the old one on every resume.
     */
    private Disposable mSubscriber;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // this activity only support landscape.
        mOnlyLandscape = true;

        FrameLayout layout = new FrameLayout(this);
        layout.setId(R.id.main_content);
        setContentView(layout);

        // only show announcement fragment when the first time this activity created.
        if (savedInstanceState == null)
        {
            BlogManager.getInstance()
                    .showBlog(getSupportFragmentManager(), R.id.main_content, false);
        }
    }

    @Override
    protected void navUpInternal()
    {
        BlogManager.getInstance().closeBlog(getSupportFragmentManager());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mSubscriber = LfyMaster.getInstance()
                .getAnnouncementManager()
                .observeUpdates()
                .subscribe(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Disposing stops updates from reaching a paused activity and replacing fragments while it
        // is in the background.
        mSubscriber.dispose();
    }

    @Override
    public void accept(LfyMaster.LfyAnnouncementManager lfyAnnouncementManager) throws Exception
    {
        // The emitted manager is not read; any update simply shows the blog again in the same
        // container.
        BlogManager.getInstance().showBlog(getSupportFragmentManager(), R.id.main_content, false);
    }
}
