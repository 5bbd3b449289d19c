/*
 * Derives a compass heading from the accelerometer and magnetometer and passes it in degrees to
 * the navigation callback. The constructor registers one listener for both sensors at game rate,
 * and release unregisters that listener.
 */
package com.cynovik.museum.navigation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class PhoneOrientation implements OrientationGetter {
    private final SensorManager mSensorManager;
    private final SensorEventListener mSensorListener;
    private final float[] mGravity = new float[3];
    private final float[] mGeomagnetic = new float[3];
    private final float[] RM = new float[9];
    private final float[] IM = new float[9];
    private final float[] orientation = new float[3];

    public PhoneOrientation(Context context, NavigationCallback navigationCallback) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        mSensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER: {
                        System.arraycopy(event.values, 0, mGravity, 0, 3);
                        break;
                    }
                    case Sensor.TYPE_MAGNETIC_FIELD: {
                        System.arraycopy(event.values, 0, mGeomagnetic, 0, 3);
                        break;
                    }
                }
                // The x components double as fresh-reading flags: a heading is computed only after
                // each sensor has delivered since the last heading, because both are zeroed once a
                // heading is produced.
                if (mGeomagnetic[0] != 0 && mGravity[0] != 0) {
                    // If the readings cannot yield a rotation matrix, they are kept and the next
                    // sensor event retries.
                    if (!SensorManager.getRotationMatrix(RM, IM, mGravity, mGeomagnetic))
                        return;

                    mGeomagnetic[0] = mGravity[0] = 0;
                    SensorManager.getOrientation(RM, orientation);
                    // Azimuth comes in radians and is negated and converted to degrees, so pi/2
                    // becomes -90.
                    navigationCallback.onNewOrientation((float) (-orientation[0] * 360 / (2 * Math.PI)));
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
            }
        };
        mSensorManager.registerListener(mSensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(mSensorListener, magnetometer, SensorManager.SENSOR_DELAY_GAME);

    }

    @Override
    public void release() {
        mSensorManager.unregisterListener(mSensorListener);
    }
}
