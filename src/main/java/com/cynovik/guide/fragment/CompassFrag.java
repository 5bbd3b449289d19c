/*
 * Turns accelerometer and magnetometer readings into a compass heading and shows it on two compass
 * views. One is a small compass in the host activity's layout, found by resource id. The other is
 * a full-size compass that serves as the fragment's own view and is hidden at first. The order is:
 * onAttach looks up the sensors, onActivityCreated wires the small compass, onResume and onPause
 * register and unregister the listener, and onSensorChanged pushes each new heading to whichever
 * views still exist. Each view animates toward the new heading on its own.
 */
package com.cynovik.guide.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.cynovik.guide.R;

/**
 * A compass implementation.
 *
 */
public class CompassFrag extends Fragment implements SensorEventListener {

    private static final String TAG = "CompassFrag";
    /**
     * These buffers hold the latest reading from each sensor. Index 0 doubles as a freshness flag
     * and is reset to 0 after each rotation is computed.
     */
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    private float rotation[] = new float[9];
    private float inclination[] = new float[9];
    private float orientation[] = new float[3];

    private Compass mComassView;
    private Compass mBigCompass;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;

    /**
     * Resource id of the small compass view in the activity; 0 means there is none, and no click
     * wiring happens.
     */
    private int mSmallCompass;

    /**
     * Stores the view id under "id", which onCreate reads back.
     */
    public static CompassFrag newInstance(int smallCompassResId){
        CompassFrag fragment = new CompassFrag();
        Bundle args = new Bundle();
        args.putInt("id", smallCompassResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            mSmallCompass = args.getInt("id");
        }
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        // When the fragment is declared in XML, the first CompassFrag attribute supplies the small
        // compass id, defaulting to 0.
        TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.CompassFrag);
        mSmallCompass = a.getResourceId(0, 0);
        a.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Built with small=false, so it uses the full-size drawables; it stays hidden until the
        // small compass is tapped.
        mBigCompass = new Compass(getActivity(), false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mBigCompass.setVisibility(View.GONE);
        mBigCompass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBigCompass.setVisibility(View.GONE);
            }
        });
        return mBigCompass;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // By this point the activity's layout exists for the lookup, and onAttach has already
        // fetched the sensors tested below.
        if(mSmallCompass != 0){
            mComassView = (Compass) getActivity().findViewById(mSmallCompass);
            // Without both sensors the small compass is made invisible and gets no click listener.
            if (mAccelerometer == null || mMagnetometer == null) {
                mComassView.setVisibility(View.INVISIBLE);
            } else {
                mComassView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mBigCompass != null) {
                            mBigCompass.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulled so that later sensor updates and the small compass's click handler skip the
        // destroyed view.
        mBigCompass = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getDefaultSensor returns null when the device lacks that sensor, and the null checks
        // elsewhere rely on this.
        mSensorManager = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mComassView = null;
        mSensorManager.unregisterListener(this);
        mSensorManager = null;
        mAccelerometer = null;
        mMagnetometer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are registered only when both sensors exist, so readings arrive only while the
        // fragment is resumed.
        if(mAccelerometer != null && mMagnetometer != null ){
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_UI);}
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, mGravity, 0, 3);
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mGeomagnetic, 0, 3);
        }
        // A rotation is computed only once both buffers have a nonzero first component, meaning
        // each sensor has reported since the last computation. Zeroing them afterwards makes the
        // next update wait for both sensors again.
        if (mGravity[0] != 0 && mGeomagnetic[0] != 0) {
            boolean success = SensorManager.getRotationMatrix(rotation, inclination,
                    mGravity, mGeomagnetic);
            mGravity[0] = 0;
            mGeomagnetic[0] = 0;
            if (success) {
                SensorManager.getOrientation(rotation, orientation);
                // The azimuth in radians is negated and converted to degrees, so the arrow turns
                // against the device's heading. For example, an azimuth of π/2 gives -90.
                float degree = (float) (-orientation[0] * 360f / (2 * Math.PI));
                if(mComassView != null) {
                    mComassView.setDegree(degree);
                }
                if(mBigCompass != null) {
                    mBigCompass.setDegree(degree);
                }
            }
        }
    }



    /**
     * Draws a fixed base and an arrow rotated by mDegree, moving toward each new heading by at
     * most 5 degrees per frame.
     */
    public static class Compass extends View {
        private float mDegree;
        private Drawable mBase;
        private Drawable mArrow;
        /**
         * Rotation still left to animate; while it is nonzero, onDraw keeps requesting frames.
         */
        private float mGapDegree;
        /**
         * Set by the window attach and detach callbacks; setDegree reads it to decide whether to
         * animate.
         */
        private boolean mAttached;

        /**
         * The XML constructor always uses the small drawables and description.
         */
        public Compass(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(true);
        }

        public Compass(Context context, boolean small) {
            super(context);
            init(small);
        }

        private void init(boolean small) {
            mDegree = 0;
            mArrow = getResources().getDrawable(small ? R.drawable.compass_arrow_small : R.drawable.compass_arrow);
            mBase = getResources().getDrawable(small ? R.drawable.compass_base_small_white : R.drawable.compass_base);
            setContentDescription(getContext().getString(small ? R.string.btn_compass : R.string.btn_hide_compass));
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            mAttached = true;
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            mAttached = false;
        }

        void setDegree(float degree){
            // A detached or hidden view shows nothing to animate, so the heading jumps straight to
            // the target.
            if(!mAttached || getVisibility() != VISIBLE) {
                mDegree = degree;
                mGapDegree = 0;
                return;
            }
            mGapDegree = degree - mDegree;
            // Changes under 5 degrees are dropped, so small jitter leaves the arrow still.
            if(mGapDegree < 5 && mGapDegree > -5) {
                mGapDegree = 0;
            }
            // The gap is wrapped so the arrow turns the shorter way. For example, moving from 170
            // to -170 gives a gap of -340, which becomes +20.
            if(mGapDegree > 180){
                mGapDegree -= 360;
            }else if(mGapDegree < -180){
                mGapDegree += 360;
            }
            if(mGapDegree != 0){
                invalidate();
            }
        }

        @Override
        protected void onSizeChanged (int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Fits the drawables into a centered square of side min(w, h). For example, 300x200
            // gives bounds (50, 0, 250, 200).
            int offsetX = w > h ? (w - h) / 2 : 0;
            int offsetY = w <= h ? (h - w) / 2 : 0;
            int size = Math.min(w, h);
            mBase.setBounds(offsetX, offsetY, offsetX + size, offsetY + size);
            mArrow.setBounds(offsetX, offsetY, offsetX + size, offsetY + size);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            mBase.draw(canvas);
            canvas.save();
            // Each frame moves at most 5 degrees toward the target. A gap of 12 is covered as 5, 5
            // and 2 over three frames; a gap of -7 as -5 and -2.
            if(mGapDegree != 0){
                if(mGapDegree > 0) {
                    mDegree += mGapDegree > 5 ? 5 : mGapDegree;
                    mGapDegree -= Math.min(5, mGapDegree);
                }else{
                    mDegree -= mGapDegree < -5 ? 5 : -mGapDegree;
                    mGapDegree -= Math.max(-5, mGapDegree);
                }
                // Keeps mDegree within -180..180 after a step crosses the seam.
                if(mDegree > 180){
                    mDegree -= 360;
                }else if(mDegree < -180){
                    mDegree += 360;
                }
            }
            // The arrow rotates about the view's center; save and restore keep the rotation from
            // affecting anything drawn later.
            canvas.rotate(mDegree, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
            mArrow.draw(canvas);
            canvas.restore();

            // Requests another frame until the remaining gap reaches zero.
            if(mGapDegree != 0){
                invalidate();
            }
        }
    }
}
