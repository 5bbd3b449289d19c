/*
 * Turns beacon scan results into a position on the current floor and reports it through
 * LocationCallback. Subclasses scan in onStart and onStop and pass each scan to
 * didRangeBeaconsInRegion, which feeds every known beacon's BeaconFilter, packs the floor beacons
 * into mTmpData and, when the floor shows the user location, runs the native Solver from several
 * start points, keeping the lowest positive cost. mLock guards the floor, the beacon list,
 * mTmpData and mLocation while a scan is processed. setFloor has to run before the first scan
 * while started, since the scan path reads mFloor without a null check.
 */
package com.cynovik.sdk.location.beacon;

import android.app.Application;
import android.util.Log;

import com.kontakt.sdk.android.common.KontaktSDK;
import com.cynovik.museum.beacon.Solver;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.BeaconCollection;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseBeaconManager implements LfyMaster.LocationManager {
    private static final String TAG = BaseBeaconManager.class.getName();
    /**
     * Count of random start points per solve; findLocation also uses it as the stride over
     * mTmpData, matching the four values stored per beacon.
     */
    private static final int RANDOM_INITIAL_POINTS = 4;
    public static boolean sDebugBeacons = false;

    private final Lock mLock = new ReentrantLock();
    /**
     * Sized in setFloor to four slots per floor beacon, refilled on every scan, and handed to
     * Solver.solve.
     */
    private double[] mTmpData;
    private BeaconCollection mFloor;
    /**
     * x, y and solver cost; reset to zeros by setFloor, which findLocation treats as having no
     * previous position.
     */
    private double[] mLocation = new double[3];
    private List<? extends BeaconCollection.Beacon> mAllBeacons;
    private Random mRandom;
    private boolean mStarted;
    private LocationCallback mCallback;

    public BaseBeaconManager(LocationCallback callback) {
        super();
        mCallback = callback;
        mRandom = new Random(System.currentTimeMillis());
    }

    public static void init(Application application) {
        KontaktSDK.initialize(application);
    }

    @Override
    public void setAllBeacons(List<? extends BeaconCollection.Beacon> beacons) {
        mLock.lock();
        mAllBeacons = beacons;
        mLock.unlock();
    }

    @Override
    public void setFloor(BeaconCollection floor) {
        mLock.lock();
        mFloor = floor;
        mTmpData = new double[mFloor.getBeacons().size() * 4];
        // Resetting to the origin makes the next findLocation skip the one-unit step limit, so the
        // first fix on a new floor can land anywhere.
        mLocation[2] = mLocation[1] = mLocation[0] = 0;
        mLock.unlock();
    }

    @Override
    public void start() {
        if (!mStarted) {
            mStarted = true;
            onStart();
        }
    }

    @Override
    public void destroy() {
        onDestroy();
    }

    @Override
    public void stop() {
        if (mStarted) {
            mStarted = false;
            onStop();
            BeaconFilter.clearFilters();
        }
    }

    protected void onDestroy() {

    }

    private BeaconFilter addBeaconData(BeaconCollection.Beacon beacon, Collection<CynovikBeacon> beaconsList) {
        // Each scan adds one sample per beacon to its filter: the matching scanned beacon, or null
        // when it was not seen.
        BeaconFilter filter = BeaconFilter.getFilter(beacon.getMajor(), beacon.getMinor());
        boolean beaconFound = false;
        for (CynovikBeacon realBeacon : beaconsList) {
            if (beacon.getMajor() == realBeacon.getMajor() && beacon.getMinor() == realBeacon.getMinor()) {
                filter.addBeaconData(realBeacon);
                beaconFound = true;
                break;
            }
        }

        if (!beaconFound) {
            filter.addBeaconData(null);
        }

        return filter;
    }

    protected void didRangeBeaconsInRegion(Collection<CynovikBeacon> beaconsList) {
        if (!mStarted) {
            return;
        }
        mLock.lock();
        boolean locked = true;
        try {
            int i = 0;
            for (BeaconCollection.Beacon beacon : mFloor.getBeacons()) {
                BeaconFilter filter = addBeaconData(beacon, beaconsList);

                mTmpData[i++] = beacon.getPositionX();
                mTmpData[i++] = beacon.getPositionY();
                mTmpData[i++] = filter.getDistance();
                mTmpData[i++] = beacon.getMaxDistance();
                // A beacon is marked used when its filtered distance is below its max distance.
                beacon.setUsed(mTmpData[i - 2] < mTmpData[i - 1]);
            }

            // Feed the filters of beacons that are not on the current floor as well
            if (mAllBeacons != null) {
                for (BeaconCollection.Beacon allBeacon : mAllBeacons) {
                    boolean exist = false;
                    for (BeaconCollection.Beacon floorBeacon : mFloor.getBeacons()) {
                        if (allBeacon.getMajor() == floorBeacon.getMajor() && allBeacon.getMinor() == floorBeacon.getMinor()) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        addBeaconData(allBeacon, beaconsList);
                    }
                }
            }

            if (mFloor.showUserLocation()) {

                long solveTime = System.currentTimeMillis();
                boolean located = findLocation();
                // The lock is released before the callbacks run, and the location is read after
                // release. A scan that fits no point (no beacon in range) reports no location.
                mLock.unlock();
                // Cleared so the finally block does not unlock a second time; ReentrantLock throws
                // IllegalMonitorStateException when unlocked by a thread that does not hold it.
                locked = false;

                if (located) {
                    mCallback.setLocation(mLocation[0], mLocation[1]);
                }
                mCallback.setSolveTime(System.currentTimeMillis() - solveTime);
                mCallback.didRangeBeacons();
            } else {
                mLock.unlock();
                locked = false;
                mCallback.didRangeBeacons();
            }
        } finally {
            if (locked) {
                mLock.unlock();
            }
        }
    }

    private static double square(double argument) {
        return argument * argument;
    }

    private boolean findLocation() {
        // trySolve overwrites mLocation with each candidate, so the previous position is saved
        // first and restored if no candidate succeeds.
        double[] beginningLocation = new double[]{mLocation[0], mLocation[1]};
        double[] bestData = new double[3];
        bestData[2] = Double.MAX_VALUE;

        trySolve(bestData, mLocation[0], mLocation[1]);
        trySolve(bestData, 0, 0);
        trySolve(bestData, 0, mFloor.getHeight());
        trySolve(bestData, mFloor.getWidth(), 0);
        trySolve(bestData, mFloor.getWidth(), mFloor.getHeight());

        // Each beacon takes four values in mTmpData: x, y, distance, max distance
        int index = 0;
        // Picks a seed beacon: the first beacon is the default and is replaced only by a later one
        // that is in range and nearer.
        for (int i = RANDOM_INITIAL_POINTS; i < mTmpData.length; i+=RANDOM_INITIAL_POINTS) {
            if (mTmpData[i + 2] < mTmpData[i + 3] && mTmpData[i + 2] < mTmpData[index + 2]) {
                index = i;
            }
        }
        // nextDouble() / 5 - 0.1 lies in [-0.1, 0.1), so the seed is jittered by up to 0.1 on each
        // axis around that beacon.
        trySolve(bestData, mTmpData[index] + mRandom.nextDouble() / 5 - 0.1, mTmpData[index + 1] + mRandom.nextDouble() / 5 - 0.1);

        for (int i=0; i<RANDOM_INITIAL_POINTS; ++i){
            trySolve(bestData, mFloor.getWidth() * mRandom.nextDouble(), mFloor.getHeight() * mRandom.nextDouble());
        }

        // bestData[2] still at MAX_VALUE means no candidate gave a positive cost, so the previous
        // position is kept and false is returned.
        if (bestData[2] > 0 && bestData[2] != Double.MAX_VALUE) {
            System.arraycopy(bestData, 0, mLocation, 0, 3);

            double diff = square(mLocation[0] - beginningLocation[0]) + square(mLocation[1] - beginningLocation[1]);
            // The step limit applies only when the previous x and y are both nonzero and the move
            // is longer than 1; from (2, 2) to (5, 6), diff is 25, distance 5, and the stored
            // position becomes (2.6, 2.8).
            if (beginningLocation[0] != 0 && beginningLocation[1] != 0 && diff > 1) {
                // On a large jump, move only one unit from the previous location toward the new result
                double distance = Math.sqrt(diff);
                mLocation[0] = beginningLocation[0] + (mLocation[0] - beginningLocation[0]) / distance;
                mLocation[1] = beginningLocation[1] + (mLocation[1] - beginningLocation[1]) / distance;
            }
            return true;
        } else {
            mLocation[0] = beginningLocation[0];
            mLocation[1] = beginningLocation[1];
            return false;
        }
    }

    private void trySolve(double[] bestData, double x, double y) {
        mLocation[0] = x;
        mLocation[1] = y;
        try {
            // Solver.solve gets the packed beacon data and mLocation as the start point;
            // afterwards mLocation[2] is read as the cost, and the triple is kept only when
            // positive and below the best so far.
            Solver.solve(mTmpData, mLocation);
            if (mLocation[2] > 0 && mLocation[2] < bestData[2]) {
                if (sDebugBeacons) {
                    Log.i(TAG, String.format(Locale.US, "find better result with x: %.2f, y: %.2f, cost: %.2f", x, y, mLocation[2]));
                }
                System.arraycopy(mLocation, 0, bestData, 0, 3);
            }
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "solve failed", e);
        }
    }

    protected abstract void onStart();

    protected abstract void onStop();

    /**
     * When the floor shows the user location the calls are setLocation (only on a fix),
     * setSolveTime in milliseconds, then didRangeBeacons; otherwise only didRangeBeacons is
     * called.
     */
    public interface LocationCallback {
        void setLocation(double x, double y);

        void setSolveTime(long time);

        void didRangeBeacons();
    }
}
