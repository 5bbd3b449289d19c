/*
 * Extends the indoor player bar with a detail button whose visibility and action follow the last
 * content, player-only flag and video flag passed in. Each setter records its value before calling
 * the superclass, so updatePlayerPosition reads current state whenever it runs. The button shows
 * for a video or for content with a page file, and a click goes to the callback's full-screen
 * toggle or content page.
 */
package com.cynovik.guide.view;

import android.content.Context;
import android.view.View;

import com.cynovik.guide.R;
import com.cynovik.sdk.core.model.Content;

/**
 * The player bar of a tour: the indoor bar, whose full bar (title and seek bar) also offers the
 * detail button. The button shows the content's page, or plays a video full screen.
 */
public class TourPlayerBar extends IndoorPlayerBar {
    private PlayerBarCallback mCallback;
    private Content mContent;
    private boolean mOnlyPlayer;
    private boolean mVideo;
    private final View mButtonDetail;

    public TourPlayerBar(Context context) {
        super(context, null);
        init();
        mButtonDetail = findViewById(R.id.btn_content_detail);
        // A click before setCallback does nothing.
        mButtonDetail.setOnClickListener(v -> {
            if (mCallback == null) {
                return;
            }
            // A video toggles full screen even when its content has no page file.
            if (mVideo) {
                mCallback.toggleFullscreen();
            } else {
                mCallback.showContent();
            }
        });
    }

    @Override
    public void setCallback(PlayerBarCallback callback) {
        mCallback = callback;
        super.setCallback(callback);
    }

    @Override
    public void setContent(Content content, String treasureStatus) {
        // Stored before the superclass call, so an updatePlayerPosition run during that call
        // already sees the new content.
        mContent = content;
        super.setContent(content, treasureStatus);
    }

    @Override
    public void setShowOnlyPlayer(boolean showOnlyPlayer) {
        mOnlyPlayer = showOnlyPlayer;
        super.setShowOnlyPlayer(showOnlyPlayer);
    }

    @Override
    public void setVideo(boolean isVideo) {
        // Unlike the other setters, the superclass's setVideo is not called; the button is
        // refreshed here directly.
        mVideo = isVideo;
        updatePlayerPosition();
    }

    @Override
    void updatePlayerPosition() {
        super.updatePlayerPosition();
        // With no content, or when only the player shows, the button keeps whatever visibility it
        // had.
        if (mContent == null || mOnlyPlayer) {
            return;
        }
        // For example, non-video content with a null page file hides the button.
        mButtonDetail.setVisibility(mVideo || mContent.getPageFile() != null ? View.VISIBLE : View.GONE);
    }
}
