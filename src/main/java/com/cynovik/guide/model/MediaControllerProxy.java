/*
 * Wraps the app's own MediaController view in the platform android.widget.MediaController type, so
 * it can be passed wherever that type is expected. Visibility, anchoring, enabling and inflation
 * calls are forwarded to the wrapped controller. The player and the prev/next listeners are
 * ignored, and the input and accessibility entry points throw UnsupportedOperationException.
 */
package com.cynovik.guide.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.MediaController;

public class MediaControllerProxy extends MediaController {
    com.cynovik.guide.view.MediaController mController;

    public MediaControllerProxy(Context context, com.cynovik.guide.view.MediaController controller) {
        super(context);
        mController = controller;
    }

    @Override
    public void setAnchorView(View view) {
        mController.setAnchorView(view);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mController.onFinishInflate();
    }

    @Override
    public void show() {
        mController.show();
    }

    @Override
    public void show(int timeoutMs) {
        mController.show(timeoutMs);
    }

    @Override
    public boolean isShowing() {
        return mController.isShowing();
    }

    @Override
    public void hide() {
        mController.hide();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        mController.setEnabled(enabled);
    }

    @Override
    public void setPrevNextListeners(OnClickListener next, OnClickListener prev) {
    }

    /**
     * Skips the super call, which the lint suppression allows, and throws instead.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        throw new UnsupportedOperationException();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        throw new UnsupportedOperationException();
    }
}
