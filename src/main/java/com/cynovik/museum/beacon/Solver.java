package com.cynovik.museum.beacon;

import android.util.Log;

public class Solver {

    static {
        // If the library fails to load, the error is only logged, and a later call to solve throws
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("ceres-jni");
        } catch (UnsatisfiedLinkError e) {
            Log.e("Solver", "Load ceres failed", e);
        }
    }

    /**
     * Runs the native ceres-based solver on the input array and writes into the result array.
     */
    public native static void solve(double data[], double result[]);
}
