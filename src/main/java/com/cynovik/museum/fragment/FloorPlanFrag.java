/*
 * Shows one floor of an indoor guide, as a list or a map view, and turns location updates into
 * floor and region changes. The location manager chosen in onAttach reports back through
 * setLocation (positions), didRangeBeacons (beacon ranging rounds) and setSolveTime. These updates
 * pass through two DelayedActivator instances, which switch floor or region only after repeated
 * matching detections unless told to switch at once. Activated regions go to the host's
 * IndoorGuideCallback and the FloorPlanView, and are saved to shared preferences when the build
 * enables progress restore. onAttach must run before onResume, because the guide and per-floor
 * arrays are set up there.
 */
package com.cynovik.museum.fragment;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Log;
import com.cynovik.museum.IndoorContentActivity;
import com.cynovik.museum.IndoorGuideActivity;
import com.cynovik.museum.navigation.NavigationCallback;
import com.cynovik.museum.view.FloorListView;
import com.cynovik.museum.view.FloorMapView;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LocationDetectionMethod;
import com.cynovik.sdk.core.model.indoor.GuideBeacon;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;
import com.cynovik.sdk.core.model.indoor.WayNode;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;
import com.cynovik.sdk.location.beacon.BeaconFilter;
import com.cynovik.sdk.location.beacon.kontakt.KontaktManager;
import com.cynovik.sdk.location.uwb.UWBManager;
import com.cynovik.sdk.wayfinding.WayFinding;
import com.sromku.polygon.Point;

import org.jetbrains.annotations.NotNull;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@RuntimePermissions
public class FloorPlanFrag extends Fragment implements UWBManager.LocationCallback, BaseBeaconManager.LocationCallback {
    /**
     * Preference keys for the floor index and the region index. saveProgress writes them, onResume
     * reads them and clearProgress removes them.
     */
    private static final String PREF_SAVED_FLOOR = "saved_floor";
    private static final String PREF_SAVED_REGION = "saved_region";
    /**
     * Number of consecutive matching activate calls a DelayedActivator needs before it switches.
     * The constructor reads sMaxPendingActiveSeconds, so changing it only affects fragments
     * created afterwards.
     */
    public static final int DEFAULT_MAX_PENDING_ACTIVE_SECONDS = 2;
    public static int sMaxPendingActiveSeconds = DEFAULT_MAX_PENDING_ACTIVE_SECONDS;

    private static final String TAG = FloorPlanFrag.class.getName();

    /**
     * Called by the floor view when the user taps a region on the plan.
     */
    public interface RegionClickListener {
        void onRegionClicked(int regionIndex);
    }

    /**
     * Posted on the EventBus when a location update confirms the region that is already active, so
     * listeners can react again.
     */
    public final static class RegionActivatedEvent {
        public final int index;

        RegionActivatedEvent(int index) {
            this.index = index;
        }
    }

    /***
     * Activates a value only after it was requested mMaxPendingTime times in a row, unless activated immediately
     */
    static final class DelayedActivator<T> {
        /**
         * mCurrent is the active value and mPending the candidate. mPendingTime counts consecutive
         * requests for the candidate. activate returns true only when mCurrent changes.
         */
        private final int mMaxPendingTime;
        private final T mDefaultValue;
        private T mCurrent;
        private T mPending;
        private int mPendingTime;

        public DelayedActivator(int maxPendingTime, T defaultValue) {
            mMaxPendingTime = maxPendingTime;
            mDefaultValue = defaultValue;
            reset();
        }

        /**
         * Restores the default for both current and pending and clears the count. setFloorInternal
         * calls this so region indices from the old floor are not reused.
         */
        public void reset() {
            mCurrent = mDefaultValue;
            mPending = mDefaultValue;
            mPendingTime = 0;
        }

        /**
         * Example with maxPendingTime 2 and current 3: activate(5,false) sets pending 5 with count
         * 1 and returns false; a second activate(5,false) reaches count 2, makes 5 current and
         * returns true. A different value in between restarts the count at 1 for that value.
         */
        public boolean activate(T region, boolean immediate) {
            // A request equal to the current value cancels any pending candidate, so an earlier
            // partial count is lost.
            if (mCurrent == region || (mCurrent != null && mCurrent.equals(region))) {
                mCurrent = region;
                mPending = region;
                mPendingTime = 0;
                return false;
            } else if (immediate) {
                mCurrent = region;
                mPending = region;
                mPendingTime = 0;
                return true;
            }

            if (mPending == region) {
                ++mPendingTime;

                if (mPendingTime >= mMaxPendingTime) {
                    mCurrent = region;
                    mPending = region;
                    mPendingTime = 0;
                    return true;
                }
            } else {
                mPending = region;
                mPendingTime = 1;
            }

            return false;
        }

        public T getCurrent() {
            return mCurrent;
        }

        public T getPending() {
            return mPending;
        }
    }

    /**
     * The weak reference keeps a pending delayed message from holding on to the fragment. The
     * switch-back message restores the floor that detection last confirmed, and pops content only
     * for map floors.
     */
    static final class DelayedHandler extends Handler {
        static final int MSG_FLOOR_ACTIVATED_MANUALLY = 0;
        private WeakReference<FloorPlanFrag> mFloorMapFrag;

        public DelayedHandler(FloorPlanFrag floorPlanFrag) {
            mFloorMapFrag = new WeakReference<>(floorPlanFrag);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_FLOOR_ACTIVATED_MANUALLY) {
                FloorPlanFrag fragment = mFloorMapFrag.get();
                // Ignores the message once the fragment is gone or detached, because
                // setFloorInternal needs an attached callback.
                if (fragment != null && !fragment.isDetached()) {
                    fragment.setFloorInternal(fragment.mFloorActivator.getCurrent(), fragment.mCurrentFloor != null && !fragment.mCurrentFloor.useListView());
                }
            }
        }
    }

    /**
     * Implemented by the host context; onAttach casts the context to it.
     */
    public interface IndoorGuideCallback {
        IndoorGuide getGuide();
        boolean canActivateRegionOrFloor();
        boolean isGame();
        /**
         * The third argument gets activeRegion's ignoreLock flag. That flag is true for detected
         * regions, and for taps in test guides or guides without location detection.
         */
        void onRegionActivated(int regionIndex, boolean showContent, boolean isUwbLocation);
        void onFloorActivated(IndoorFloor newFloor);
    }

    /**
     * Implemented by FloorListView and FloorMapView. addFloorView casts it to View, so every
     * implementation must also be a View.
     */
    public interface FloorPlanView {
        void setFloor(IndoorFloor floor);
        void setActiveRegion(int regionIndex);
        void setCurrentPosition(double x, double y);
        void setWayFinding(Collection<WayNode> nodes);
        void setRegionClickListener(RegionClickListener listener);
        void invalidate();
        void onResume();
        void onPause();
    }

    private IndoorGuide mGuide;
    private IndoorFloor mCurrentFloor;
    private FloorPlanView mFloorPlanView;
    /**
     * Index of the active region on the current floor, or -1 for none.
     */
    private int mPlayingRegion;
    /**
     * Remembered region per floor index, -1 meaning none. activeRegion clears all entries before
     * setting one, so at most one floor keeps a remembered region.
     */
    private int[] mLastPlayingRegion;
    private LfyMaster.LocationManager mLocationManager;
    private Point mCurrentPosition; // last known position on the current floor
    private SparseArrayCompat<GuideBeacon> mBeacons; // beacons in current floor, by id
    /**
     * Region activator defaults to -1 (no region). Floor activator defaults to null (no floor
     * detected).
     */
    private DelayedActivator<Integer> mRegionActivator;
    private DelayedActivator<IndoorFloor> mFloorActivator;
    private IndoorGuideCallback mCallback;
    private NavigationCallback mNavigationCallback;
    private DelayedHandler mHandler;
    private Disposable mWayFindingDisposable;
    private Disposable mRouteDisposable;
    private Disposable mEventListener;
    private TextView mSolveTime;

    /**
     * The activators are built here, so they read sMaxPendingActiveSeconds as it is when the
     * fragment is created.
     */
    public FloorPlanFrag() {
        mRegionActivator  = new DelayedActivator<>(sMaxPendingActiveSeconds, -1);
        mFloorActivator = new DelayedActivator<>(sMaxPendingActiveSeconds, null);
        mHandler = new DelayedHandler(this);
    }

    /**
     * Throws ClassCastException if the host does not implement IndoorGuideCallback. For any
     * detection method other than BEACON or UWB, mLocationManager stays null and location-driven
     * code is skipped.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        mCallback = (IndoorGuideCallback)context;
        mGuide = mCallback.getGuide();
        mLastPlayingRegion = new int[mGuide.getFloorNumber()];
        Arrays.fill(mLastPlayingRegion, -1);

        switch (mGuide.getLocationDetectionMethod()) {
            case BEACON:
                mLocationManager = new KontaktManager(context, this);
                // Registers the beacons of every floor, not just the current one, so checkFloor
                // can see activation beacons of other floors.
                setAllBeacons();
                break;
            case UWB:
                mLocationManager = new UWBManager(mGuide, this);
                break;
        }

        // Runs showWayFinding on each ShowWayFindingEvent; onDetach disposes the subscription.
        mEventListener = EventBus.getInstance().subscribeFor(IndoorContentActivity.ShowWayFindingEvent.class).subscribe(ignore -> showWayFinding());
    }

    /**
     * Collects the beacons of all floors into one list, skipping floors whose beacon list is null.
     */
    private void setAllBeacons() {
        List<GuideBeacon> beaconList = new ArrayList<>();

        for (int floorIndex = 0; floorIndex < mGuide.getFloorNumber(); ++floorIndex) {
            List<GuideBeacon> floorBeacons = mGuide.getFloor(floorIndex).getBeacons();
            if (floorBeacons != null) {
                beaconList.addAll(floorBeacons);
            }
        }
        mLocationManager.setAllBeacons(beaconList);
    }

    /**
     * Undoes onAttach: drops the host references, cancels a pending floor switch-back, stops the
     * location manager and ends the subscriptions.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
        mGuide = null;

        if (BuildConfig.AUTO_SWITCH_BACK_FLOOR){
            mHandler.removeMessages(DelayedHandler.MSG_FLOOR_ACTIVATED_MANUALLY);
        }

        if (mLocationManager != null) {
            mLocationManager.stop();
            mLocationManager = null;
        }

        if (mEventListener != null) {
            mEventListener.dispose();
            mEventListener = null;
        }

        releaseWayFinding();
    }

    /**
     * Makes the Bluetooth prompt appear at most once per fragment instance, even across resumes.
     */
    private boolean mShowBluetoothDialog = true;

    /**
     * Entry point below Android 12, called through the dispatcher once BLUETOOTH_CONNECT is
     * granted.
     */
    @NeedsPermission(Manifest.permission.BLUETOOTH_CONNECT)
    void showBluetoothDialogSdk30() {
        showBluetoothDialogInternal();
    }

    @RequiresApi(31)
    @NeedsPermission({Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN})
    void showBluetoothDialogSdk31() {
        showBluetoothDialogInternal();
    }

    /**
     * Offers to enable Bluetooth when an adapter exists and is off; without an adapter no dialog
     * is shown. The beacon manager is started on every call, so permission is requested before
     * scanning begins.
     */
    private void showBluetoothDialogInternal() {
        if (mShowBluetoothDialog) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                if (!bluetoothAdapter.isEnabled()) {
                    IndoorGuideActivity.BluetoothDialog func = new IndoorGuideActivity.BluetoothDialog();
                    func.show(getFragmentManager(), "bluetooth_dialog");
                }
            }
            mShowBluetoothDialog = false;
        }
        if (mLocationManager instanceof KontaktManager){
            mLocationManager.start();
        }
    }

    private void showBluetoothDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // check Nearby Device permission
            FloorPlanFragPermissionsDispatcher.showBluetoothDialogSdk31WithPermissionCheck(this);
        } else {
            // Below Android 12 only the connect permission is checked.
            FloorPlanFragPermissionsDispatcher.showBluetoothDialogSdk30WithPermissionCheck(this);
        }
    }

    /**
     * Restores the floor only on the first resume, while mCurrentFloor is still null. Example:
     * saved floor 5 in a three-floor guide falls back to floor 0 with region -1. A saved region
     * past the floor's region count also becomes -1.
     */
    @Override
    public void onResume() {
        super.onResume();

        IndoorFloor tempFloor;
        if (mCurrentFloor == null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            int floorIndex = 0, regionIndex = -1;

            if (BuildConfig.RESTORE_INDOOR_PROGRESS) {
                floorIndex = pref.getInt(PREF_SAVED_FLOOR, 0);
                regionIndex = pref.getInt(PREF_SAVED_REGION, -1);

                if (floorIndex < 0 || floorIndex >= mGuide.getFloorNumber()) {
                    floorIndex = 0;
                    regionIndex = -1;
                }
            }

            tempFloor = mGuide.getFloor(floorIndex);

            if (regionIndex < -1 || regionIndex >= tempFloor.getRegions().length) {
                regionIndex = -1;
            }

            // With mPlayingRegion at -1, setFloorInternal activates
            // mLastPlayingRegion[floorIndex], which is the restored region.
            mPlayingRegion = -1;
            mLastPlayingRegion[floorIndex] = regionIndex;
            // Marks the restored floor as detected, so beacon detection starts from the shown
            // floor rather than switching away at once.
            mFloorActivator.activate(tempFloor, true);
            // showContent is false, so restoring a region does not pop up its content.
            setFloorInternal(tempFloor, false);
        }

        // Beacon managers start only after the Bluetooth permission check in showBluetoothDialog;
        // other managers start directly.
        if (mLocationManager != null) {
            if (mLocationManager instanceof KontaktManager){
               //checking Bluetooth permission before using Bluetooth LE
               showBluetoothDialog();
            }else{
                mLocationManager.start();
            }

        }

        if (mFloorPlanView != null) {
            mFloorPlanView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Location keeps running while paused when the guide uses a background location service.
        if (mLocationManager != null && !mGuide.useBackgroundLocationService()) {
            mLocationManager.stop();
        }

        if (mFloorPlanView != null) {
            mFloorPlanView.onPause();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull @NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The floor view is added only if a floor is already set, which is the case when the view
        // is recreated. On first creation, onResume adds it through setFloorInternal.
        FrameLayout root = new FrameLayout(this.getContext());

        resetFloorView(root);

        // The debug overlay is added after the floor view. addFloorView inserts at index 0, so the
        // overlay stays on top.
        if (BaseBeaconManager.sDebugBeacons) {
            mSolveTime = new TextView(getContext());
            mSolveTime.setTextColor(Color.BLACK);
            mSolveTime.setTextSize(18);
            mSolveTime.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            root.addView(mSolveTime, params);
        }

        return root;
    }

    /**
     * mCurrentFloor is kept, so the next onCreateView rebuilds the view for the same floor.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        releaseWayFinding();
        mFloorPlanView = null;
        mSolveTime = null;
    }

    /**
     * Runs before onDetach, which then stops the manager and drops it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocationManager != null) {
            mLocationManager.destroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull @NotNull String[] permissions, @NonNull @NotNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FloorPlanFragPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Index 0 keeps the floor view below any overlay added to the root.
     */
    private void addFloorView(FrameLayout root) {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView((View) mFloorPlanView, 0, params);
    }

    /**
     * Replaces the view only when the floor needs the other kind (list or map). Otherwise it
     * reuses the existing view and just hands it the new floor.
     */
    private void resetFloorView(FrameLayout rootView) {
        if (mCurrentFloor == null) {
            return;
        }

        FloorPlanView view;

        if (mCurrentFloor.useListView()) {
            if (mFloorPlanView == null || mFloorPlanView instanceof FloorMapView) {
                if (mFloorPlanView != null) {
                    rootView.removeView((View) mFloorPlanView);
                }
                mFloorPlanView = new FloorListView(getContext());
                addFloorView(rootView);
            }
        } else {
            if (mFloorPlanView == null || mFloorPlanView instanceof FloorListView) {
                if (mFloorPlanView != null) {
                    rootView.removeView((View) mFloorPlanView);
                }
                mFloorPlanView = new FloorMapView(getContext());
                addFloorView(rootView);
            }
        }

        view = this.mFloorPlanView;
        view.setRegionClickListener(mRegionClickListener);
        view.setFloor(mCurrentFloor);
    }

    /**
     * Passes the number as a string tag to a UWB manager; does nothing for other location
     * managers.
     */
    public void setUWBTag(int way) {
        if (mLocationManager != null && mLocationManager instanceof UWBManager) {
            ((UWBManager) mLocationManager).setTag(String.valueOf(way));
        }
    }

    public void setNavigationCallback(NavigationCallback navigationCallback) {
        mNavigationCallback = navigationCallback;
    }

    public void invalidateView() {
        if (mFloorPlanView != null) {
            mFloorPlanView.invalidate();
        }
    }

    /**
     * Feeds a detected region into the region activator and activates it once the switch is
     * confirmed, unless it is -1. Detected regions bypass the game lock check. If the detection
     * only confirms the current region and the flag is set, a RegionActivatedEvent is posted
     * instead.
     */
    private void checkRegion(int region, boolean immediate, boolean isUwbLocation) {
        Log.i(TAG, "checkRegion, current: " + region + ", immediate: " + immediate + ", beacon: " + isUwbLocation);

        if (mRegionActivator.activate(region, immediate) && region != -1) {
            Log.i(TAG, "activate new region: " + region);
            activeRegion(region, mCurrentFloor.getRegions()[region].autoPopupContent(), true);
        } else if (isUwbLocation && region != -1 && region == mRegionActivator.getCurrent()) {
            Log.i(TAG, "activate current region again with beacon: " + region);
            EventBus.getInstance().post(new RegionActivatedEvent(region));
        }

        if (mFloorPlanView != null) {
            mFloorPlanView.invalidate();
        }
    }

    private RegionClickListener mRegionClickListener = new RegionClickListener() {
        @Override
        public void onRegionClicked(int regionIndex) {
            // region selected on the map: content pops up; the lock is ignored for test guides or without location detection
            activeRegion(regionIndex, true, mGuide.isTest() || mGuide.getLocationDetectionMethod() == LocationDetectionMethod.NONE);
        }
    };

    /**
     * In game mode, a region that is locked and not completed shows a dialog and returns before
     * any state changes. That check only applies when the lock is not ignored and the region is at
     * least 0. Later lines dereference mCallback and mFloorPlanView, so both must be set.
     */
    private void activeRegion(int region, boolean autoPopupContent, boolean ignoreLock) {
        if (mCurrentFloor != null
                && region >= 0
                && !ignoreLock
                && mCallback != null
                && mCallback.isGame()) {
            IndoorRegion indoorRegion = mCurrentFloor.getRegions()[region];
            if (!indoorRegion.isCompleted() && indoorRegion.isLocked()) {
                new AlertDialog.Builder(requireContext())
                        .setTitle(R.string.future_pin_popup_title)
                        .setMessage(R.string.future_pin_popup_snippet)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                return;
            }
        }

        mPlayingRegion = region;
        // Activating -1 keeps the remembered regions, so a floor can restore its region later.
        if (region != -1) {
            Arrays.fill(mLastPlayingRegion, -1);
            mLastPlayingRegion[mGuide.indexOfFloor(mCurrentFloor)] = region;
        }
        mCallback.onRegionActivated(region, autoPopupContent, ignoreLock);
        mFloorPlanView.setActiveRegion(region);
        // Saves after every activation, including -1, when progress restore is enabled.
        saveProgress();
    }

    /**
     * Does the same bookkeeping as activeRegion but skips the lock check and the host callback.
     * Does nothing after detach, when mGuide is null.
     */
    public void activateRegionBySlider(int region) {
        if (mGuide == null) {
            return;
        }
        mPlayingRegion = region;
        if (region != -1) {
            Arrays.fill(mLastPlayingRegion, -1);
            mLastPlayingRegion[mGuide.indexOfFloor(mCurrentFloor)] = region;
        }
        mFloorPlanView.setActiveRegion(region);
        saveProgress();
    }

    /**
     * @param x updated x position in guide
     * @param y updated y position in guide
     */
    @Override
    public void setLocation(double x, double y) {
        // Takes the first region whose activation area contains the point. If none matches, the
        // current active region is rechecked, which changes nothing. Example: current -1 and no
        // hit leaves checkedRegion at -1, so no region check runs.
        if (mCurrentFloor == null) {
            return;
        }

        boolean isUwbLocation = false;
        IndoorRegion[] regions = mCurrentFloor.getRegions();
        Integer current = mRegionActivator.getCurrent();
        int region = current;

        for (int regionIndex = 0; regionIndex < regions.length; ++regionIndex) {
            if (regions[regionIndex].getActivationArea() != null
                    && regions[regionIndex].getActivationArea().contains(x, y)) {
                region = regionIndex;
                isUwbLocation = true;
                break;
            }
        }

        // Returns after the region search but before posting, when the host or view is gone.
        // onDetach nulls mCallback, so this also covers a detached fragment.
        if (mCallback == null || mFloorPlanView == null) {
            return;
        }

        final int checkedRegion = region;
        final boolean checkedIsUwb = isUwbLocation;

        // View and region updates run on the UI thread, since the location manager may call this
        // from another thread.
        requireActivity().runOnUiThread(() -> {
            mCurrentPosition = new Point((float)x, (float) y);
            mFloorPlanView.setCurrentPosition(x, y);
            // Regions are only activated when the host allows it.
            if (checkedRegion >= 0 && mCallback != null && mCallback.canActivateRegionOrFloor()) {
                checkRegion(checkedRegion, false, checkedIsUwb);
            }
            if (mNavigationCallback != null) {
                mNavigationCallback.onNewLocation(mCurrentPosition);
            }
        });
    }

    /**
     * Debug only: shows the solver time in the overlay, after a fixed label.
     */
    @Override
    public void setSolveTime(long solveTime) {
        if (BaseBeaconManager.sDebugBeacons && mSolveTime != null) {
            getActivity().runOnUiThread(() -> {
                mSolveTime.setText("5.5" + "   " + solveTime);
            });
        }
    }

    /**
     * Cancels any earlier search first. Needs an active region and a view. The route runs from the
     * last known position on the current floor to the active region. It is computed on the
     * computation scheduler and delivered on the main thread.
     */
    public void showWayFinding() {
        releaseWayFinding();

        if (mPlayingRegion < 0 || mFloorPlanView == null) {
            return;
        }

        mWayFindingDisposable = WayFinding.findWay(mGuide, mGuide.indexOfFloor(mCurrentFloor),
                mCurrentPosition, mCurrentFloor.getRegions()[mPlayingRegion])
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        wayNodes -> {
                            // Raw way nodes are shown first. A route stream from the navigation
                            // callback then replaces them each time it emits.
                            mFloorPlanView.setWayFinding(Arrays.asList(wayNodes));
                            if (mNavigationCallback != null) {
                                mRouteDisposable = mNavigationCallback.startNav(wayNodes)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(route -> mFloorPlanView.setWayFinding(route));
                            }
                        },
                        err -> {
                            // On failure it clears the route, stops navigation and tells the user
                            // no way was found.
                            Log.e(TAG, "way finding failed", err);
                            mFloorPlanView.setWayFinding(null);
                            if (mNavigationCallback != null) {
                                mNavigationCallback.stopNav();
                            }
                            Toast.makeText(getContext(), R.string.message_no_way_found, Toast.LENGTH_LONG)
                                    .show();
                        }
                );
    }

    /**
     * Disposes both subscriptions. Nulling the fields makes a second call do nothing.
     */
    private void releaseWayFinding() {
        if (mWayFindingDisposable != null) {
            mWayFindingDisposable.dispose();
            mWayFindingDisposable = null;
        }
        if (mRouteDisposable != null) {
            mRouteDisposable.dispose();
            mRouteDisposable = null;
        }
    }

    /**
     * Returns true only when it has scheduled a floor switch; didRangeBeacons then leaves region
     * handling to that switch. Single-floor guides and blocked hosts never switch.
     */
    private boolean checkFloor() {
        if (mGuide == null) {
            return false;
        }

        int floorCount = mGuide.getFloorNumber();

        if (floorCount == 1) {
            return false;
        }

        if (mCallback != null && !mCallback.canActivateRegionOrFloor()) {
            return false;
        }

        if (mCurrentFloor != null) {
            // check if current floor still has beacons
            for (GuideBeacon beacon : mCurrentFloor.getActivationBeacons()) {
                // Any in-range activation beacon of the shown floor keeps it and cancels any other
                // pending floor.
                if (BeaconFilter.isBeaconInRange(beacon)) {
                    mFloorActivator.activate(mCurrentFloor, false);
                    return false;
                }
            }
        }

        // check if a new floor has beacons
        for (int floorIndex = 0; floorIndex < floorCount; ++floorIndex) {
            IndoorFloor floor = mGuide.getFloor(floorIndex);

            if (floor == mCurrentFloor) {
                // current floor is already checked
                continue;
            }

            // Only the first other floor with an in-range activation beacon is requested, and the
            // method returns either way. Example with max 2: floor B's beacon seen in two
            // consecutive rounds switches on the second.
            for (GuideBeacon indicator : floor.getActivationBeacons()) {
                if (BeaconFilter.isBeaconInRange(indicator) && mCallback != null) {
                    if (mFloorActivator.activate(floor, false)) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Content pops up only for map floors.
                                FloorPlanFrag.this.setFloorInternal(floor, !floor.useListView());
                                // Regions are rechecked immediately on the new floor, without
                                // waiting for consecutive confirmations, where beacons decide them.
                                if (!floor.showUserLocation()) {
                                    FloorPlanFrag.this.checkRegionWithBeacons(getActivity(), true);
                                }
                            }
                        });
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }

        // Counts toward clearing the detected floor but never changes the shown floor.
        mFloorActivator.activate(null, false); // no floor detected

        return false;
    }

    /**
     * Manual floor change from outside. With AUTO_SWITCH_BACK_FLOOR, choosing a floor other than
     * the detected one schedules a return to the detected floor after 40000 ms.
     */
    public void setFloor(IndoorFloor floor){
        if (mCurrentFloor != floor && !isRemoving() && !isDetached()){
            // This must come before scheduling, because setFloorInternal removes pending
            // switch-back messages and would cancel the new one.
            setFloorInternal(floor, false);

            if (BuildConfig.AUTO_SWITCH_BACK_FLOOR) {
                if (floor != mFloorActivator.getCurrent()) {
                    mHandler.sendEmptyMessageDelayed(DelayedHandler.MSG_FLOOR_ACTIVATED_MANUALLY, 10000 * 4);
                }
            }
        }
    }


    /**
     * Ignores the same floor or a fragment being removed or detached. Any pending switch-back is
     * cancelled before the null check, so a null floor still cancels it.
     */
    private void setFloorInternal(IndoorFloor floor, boolean showContent) {
        if (mCurrentFloor == floor || isRemoving() || isDetached()) {
            return;
        }

        if (BuildConfig.AUTO_SWITCH_BACK_FLOOR){
            mHandler.removeMessages(DelayedHandler.MSG_FLOOR_ACTIVATED_MANUALLY);
        }

        if (floor == null) {
            return;
        }

        mCurrentFloor = floor;
        // On floors without a user location marker, regions are decided by beacons, so the id map
        // that isRegionInRange uses is rebuilt here.
        if (!mCurrentFloor.showUserLocation()) {
            if (mBeacons == null) {
                mBeacons = new SparseArrayCompat<>(mCurrentFloor.getBeacons().size());
            } else {
                mBeacons.clear();
            }
            for (GuideBeacon beacon : mCurrentFloor.getBeacons()) {
                mBeacons.put(beacon.getId(), beacon);
            }
        }

        resetFloorView((FrameLayout) getView());
        if (mLocationManager != null) {
            mLocationManager.setFloor(mCurrentFloor);
        }
        // Needs an attached host, because mCallback is dereferenced here.
        mCallback.onFloorActivated(mCurrentFloor);

        // Example: region 4 playing on floor 0 and a switch to floor 1 activates -1.
        // mLastPlayingRegion[0] stays 4, so returning to floor 0 with nothing playing reactivates
        // region 4.
        activeRegion(mPlayingRegion == -1 ? mLastPlayingRegion[mGuide.indexOfFloor(mCurrentFloor)] : -1, showContent, false);

        // Reseeds detection with the region just activated, so counts from the old floor do not
        // carry over.
        mRegionActivator.reset();
        mRegionActivator.activate(mPlayingRegion, true);
    }

    /**
     * Static so the saved progress can be cleared without a fragment instance.
     */
    public static void clearProgress(final Context context) {
        if (BuildConfig.RESTORE_INDOOR_PROGRESS) {
            PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .edit()
                    .remove(PREF_SAVED_FLOOR)
                    .remove(PREF_SAVED_REGION)
                    .apply();
        }
    }

    /**
     * Stores the current floor index and mPlayingRegion. apply writes asynchronously.
     */
    private void saveProgress() {
        if (BuildConfig.RESTORE_INDOOR_PROGRESS) {
            PreferenceManager
                    .getDefaultSharedPreferences(getActivity())
                    .edit()
                    .putInt(PREF_SAVED_FLOOR, mGuide.indexOfFloor(mCurrentFloor))
                    .putInt(PREF_SAVED_REGION, mPlayingRegion)
                    .apply();
        }
    }

    /***
     * Determines the active region from the beacons in range
     */
    private void checkRegionWithBeacons(final Activity activity, final boolean immediate) {
        // Skips all work, including the position update, while the host blocks activation.
        if (mCallback != null && !mCallback.canActivateRegionOrFloor()) {
            Log.i(TAG, "checkRegionWithBeacons, cannot activate region or floor because challenge in progress");
            return;
        }

        // On beacon floors the position becomes the nearest beacon closer than 10 distance units.
        // If none qualifies it becomes null, and way finding receives that null.
        if (!mCurrentFloor.showUserLocation()) {
            double minDistance = Double.MAX_VALUE;
            final int MAX_DISTANCE = 10;
            mCurrentPosition = null;
            for (GuideBeacon indicator : mCurrentFloor.getBeacons()) {
                double distance = BeaconFilter.getFilter(indicator.getMajor(), indicator.getMinor()).getDistance();
                if (distance < MAX_DISTANCE && distance < minDistance) {
                    minDistance = distance;
                    mCurrentPosition = new Point((float)indicator.getPositionX(), (float)indicator.getPositionY());
                }
            }
        }

        IndoorRegion[] regions = mCurrentFloor.getRegions();
        int currentRegion = mRegionActivator.getCurrent();

        // Checks in order: current region still in range, then the pending region, then the first
        // other region in range. Staying in the current region cancels any pending candidate.
        if (currentRegion >= 0 && isRegionInRange(regions[currentRegion])) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloorPlanFrag.this.checkRegion(mRegionActivator.getCurrent(), immediate, true);
                }
            });
            return;
        }

        int pendingRegion = mRegionActivator.getPending();
        // Requesting the pending region again advances its count. Example with max 2: the first
        // round makes region 3 pending, the second round switches to it.
        if (pendingRegion >= 0 && currentRegion != pendingRegion && isRegionInRange(regions[pendingRegion])) {
            final int fPending = pendingRegion;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloorPlanFrag.this.checkRegion(fPending, immediate, true);
                }
            });
            return;
        }

        // If no region is in range, currentRegion is unchanged and nothing is posted, so the last
        // region stays active.
        for (int regionIndex = 0; regionIndex < regions.length; ++regionIndex) {
            if (currentRegion != regionIndex && regionIndex != pendingRegion && isRegionInRange(regions[regionIndex])) {
                currentRegion = regionIndex;
                break;
            }
        }

        if (currentRegion != mRegionActivator.getCurrent()) {
            final int fCurrent = currentRegion;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With immediate true, as after a beacon-driven floor switch, the first
                    // detected region switches at once.
                    FloorPlanFrag.this.checkRegion(fCurrent, immediate, true);
                }
            });
        }
    }

    /**
     * Called by the beacon manager after each ranging round. The floor check runs first so regions
     * are not checked against a floor that is about to change.
     */
    @Override
    public void didRangeBeacons() {
        FragmentActivity activity = getActivity();

        if (checkFloor()) {
            return;
        }

        if (activity != null && mCurrentFloor != null && !mCurrentFloor.showUserLocation()) {
            checkRegionWithBeacons(activity, false);
        }
    }

    /**
     * True if any beacon related to the region is in range. Ids are looked up in mBeacons, which
     * holds only the current floor's beacons.
     */
    private boolean isRegionInRange(IndoorRegion region) {
        for (int beaconId : region.getRelatedBeacons()) {
            if (BeaconFilter.isBeaconInRange(mBeacons.get(beaconId))) {
                return true;
            }
        }

        return false;
    }
}
