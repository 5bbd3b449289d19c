/*
 * Lets a screen observe touches on a map without taking them: dispatchTouchEvent hands each event
 * to the listener and then dispatches it as usual.
 */
package com.cynovik.guide.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that reports every touch event to its listener before its children get it; the
 * event is not consumed, so a map inside still pans and zooms.
 */
public class TouchableFrameLayout extends FrameLayout {

    /**
     * Sees every event of a gesture, from down through moves to up or cancel, including those the
     * children then consume.
     */
    public interface MapTouchListener {
        void onTouchEvent(MotionEvent ev);
    }

    private MapTouchListener mListener;

    public TouchableFrameLayout(Context context) {
        super(context);
    }

    public void setMapTouchListener(MapTouchListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mListener != null) {
            mListener.onTouchEvent(ev);
        }
        // The normal dispatch result is returned unchanged.
        return super.dispatchTouchEvent(ev);
    }
}
