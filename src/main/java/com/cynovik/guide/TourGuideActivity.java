/*
 * Runs an outdoor tour screen. onCreate loads the tour and chooses between a fresh start and saved
 * progress, and onMapReady then draws the route, builds one pin per waypoint and hint in tour
 * order, and calls restoreProgress. Every way of opening a place ends in activatePin: a pin or
 * popup tap, previous/next in the player bar, or a GPS fix inside a reachable pin's radius.
 * activatePin moves the current waypoint, recomputes every pin state, saves progress and loads the
 * place's media into TourGuideMediaPlayer. The player bar, the content page and FullscreenVideo
 * all drive that one player, and the content page's texture becomes its video surface.
 */
package com.cynovik.guide;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cynovik.guide.fragment.CompassFrag;
import com.cynovik.guide.fragment.ContentFragment;
import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.guide.fragment.TrackableMapFrag;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.guide.map.MapMarkerOverlay;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.guide.map.tour.CustomMapPin;
import com.cynovik.guide.media.PlayerBar;
import com.cynovik.guide.tour.TourGuideMediaPlayer;
import com.cynovik.guide.util.LocationUtil;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.Utils;
import com.cynovik.guide.view.TourPlayerBar;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.tour.MappedLocation;
import com.cynovik.sdk.core.model.tour.Tour;
import com.cynovik.sdk.core.model.tour.WayHints;
import com.cynovik.sdk.core.model.tour.WayPoint;
import com.cynovik.sdk.core.util.LfyResource;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The outdoor tour: the tour's map (its custom map or OSM tiles, its route and one pin for each
 * waypoint and hint), a player bar for the audio of the place opened, and that place's content over
 * the map. A tap on a pin opens its place; with GPS, so does reaching its radius. The current
 * waypoint (the stop point), the pins used and the GPS choice are kept in the LocaleTourStopPoint
 * preferences under "<id>_<locale>_", so "continue" (started without LocaleTourGPS) picks the tour
 * up where it was left; a start with LocaleTourGPS begins afresh.
 */
public class TourGuideActivity extends BaseNavUpActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter,
        TourGuideMediaPlayer.MediaPlayerCallback, ContentFragment.ContentFragmentCallback {
    private static final String TAG = "TourGuideActivity";
    private static final String EXTRA_GPS = "LocaleTourGPS";
    /**
     * Two minutes in milliseconds, the unit of Location.getTime, used as the staleness window in
     * isBetterLocation.
     */
    private static final int TWO_MINUTES = 2 * 60 * 1000;

    /**
     * Asks for high-accuracy fixes about every 2 s and accepts them as often as every 1 s; built
     * once and shared by every subscription.
     */
    private static final LocationRequest LOCATION_REQUEST = LocationRequest.create()
            .setInterval(2 * 1000)
            .setFastestInterval(1000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    private String mGuideId;
    private String mLocale;
    private Tour mTour;
    /**
     * Decides whether location updates run and whether the map tracks the user, and so whether
     * arriving at a place opens it.
     */
    private boolean mGPSMode;
    /**
     * Read once by restoreProgress, which then clears it.
     */
    private boolean mFreshStart;
    private SharedPreferences mTourData;
    private TrackableMapFrag mMapFrag;
    /**
     * Pins in tour order; a pin's index here is what the saved pin-usage list stores.
     */
    private PopupOverlay<CustomMapPin> mPins;
    private MapMarkerOverlay mMapMarkers;
    /**
     * The pin whose place is in the player (and in the content panel when that shows).
     */
    private CustomMapPin mActivePin;
    private TourGuideMediaPlayer mPlayer;
    private TourPlayerBar mPlayerBar;
    /**
     * Wraps the content page's texture while it exists; released and cleared in
     * onSurfaceTextureDestroyed.
     */
    private Surface mSurface;
    /**
     * Non-null exactly while updates are subscribed, which lets onResume avoid a second
     * subscription.
     */
    private Disposable mLocationUpdates;
    /**
     * Best fix accepted so far, against which each new fix is compared.
     */
    private Location mLocation;

    /**
     * True when the new fix is better than the current best: more than two minutes newer wins and
     * more than two minutes older loses; otherwise a more accurate one wins, and so does a newer one
     * that is as accurate, or less accurate by at most 200 m from the same provider. Either may be
     * null: any fix is better than none, and none is never better.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null) {
            return false;
        }
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Example: a fix 150000 ms newer than the best exceeds 120000 and wins whatever its
        // accuracy.
        if (timeDelta > TWO_MINUTES) {
            return true;
        } else if (timeDelta < -TWO_MINUTES) {
            return false;
        }
        boolean isNewer = timeDelta > 0;

        // The float difference is truncated toward zero, so accuracies of 15.4 m and 15 m give 0
        // and count as equal, while 20 m and 15 m give 5.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isFromSameProvider = StringUtils.equals(location.getProvider(), currentBestLocation.getProvider());
        if (accuracyDelta < 0) {
            return true;
        } else if (isNewer && accuracyDelta == 0) {
            return true;
        }
        // Example: same provider, 30 s newer, 150 m less accurate gives true; 250 m less accurate,
        // or another provider, gives false.
        return isNewer && accuracyDelta <= 200 && isFromSameProvider;
    }

    /**
     * Logs the memory in use, after an OutOfMemoryError on a map tile thread. It reads only the
     * runtime, so any thread may call it.
     */
    public static void dump() {
        Runtime runtime = Runtime.getRuntime();
        // Sizes are in KB; Locale.US keeps the digits plain in any device locale.
        Log.e(TAG, String.format(Locale.US, "memory: max %d KB, total %d KB, free %d KB, native heap %d KB",
                runtime.maxMemory() / 1024, runtime.totalMemory() / 1024, runtime.freeMemory() / 1024,
                Debug.getNativeHeapAllocatedSize() / 1024));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id and locale select the tour and form the prefix of every preference key through
        // key().
        mGuideId = getIntent().getStringExtra(Constants.INTENT_ID);
        mLocale = getIntent().getStringExtra(Constants.INTENT_LOCALE);
        mTour = LfyResource.getTour(mGuideId, mLocale);
        // Without its plist there is no tour to show.
        if (mTour == null) {
            Log.e(TAG, "no tour " + mGuideId + " in " + mLocale);
            finish();
            return;
        }

        mTourData = getSharedPreferences(Constants.LOCALE_TOUR_DATA_PREF, MODE_PRIVATE);
        // The start dialogs send the GPS choice, and the tour begins afresh. "Continue" sends none,
        // so the choice and the progress are read back, as they are when the activity is made
        // again.
        mFreshStart = savedInstanceState == null && getIntent().hasExtra(EXTRA_GPS);
        if (mFreshStart) {
            mGPSMode = getIntent().getBooleanExtra(EXTRA_GPS, false);
            // A fresh start resets the stop point to 0 and forgets used pins before
            // restoreProgress reads them.
            mTourData.edit()
                    .putInt(key(Constants.LOCALE_TOUR_DATA_STOP_POINT), 0)
                    .remove(key(Constants.LOCALE_TOUR_DATA_PIN_USAGE))
                    .putBoolean(key(Constants.LOCALE_TOUR_DATA_GPS_MODE), mGPSMode)
                    .apply();
        } else {
            // Without a saved choice, the tour's own location-detection setting decides.
            mGPSMode = mTourData.getBoolean(key(Constants.LOCALE_TOUR_DATA_GPS_MODE), !mTour.isDisableLocationDetection());
        }

        setTitle(mTour.getTitle());
        setContentView(R.layout.activity_tour_guide);

        mPlayer = new TourGuideMediaPlayer(this, this);
        mPlayerBar = new TourPlayerBar(this);
        mPlayerBar.setCallback(mPlayerBarCallback);
        ((ViewGroup) findViewById(R.id.tour_root)).addView(mPlayerBar,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A content page kept from before the activity was made again stays open.
        if (fragmentManager.findFragmentById(R.id.tour_content) != null) {
            findViewById(R.id.tour_content).setVisibility(View.VISIBLE);
            mPlayerBar.setShowOnlyPlayer(true);
        }
        mMapFrag = (TrackableMapFrag) fragmentManager.findFragmentById(R.id.tour_map);
        // Only a first creation adds the fragments; after recreation the fragment manager has
        // restored them, and adding again would stack a second map.
        if (mMapFrag == null) {
            mMapFrag = new TrackableMapFrag();
            // The compass comes after the map, whose small compass it looks up.
            fragmentManager.beginTransaction().add(R.id.tour_map, mMapFrag)
                    .add(R.id.tour_compass, CompassFrag.newInstance(R.id.topbar_compass)).commit();
        }
        // Pins, route and progress wait for onMapReady; until then mPins is null, which the
        // marker, popup and location callbacks check.
        mMapFrag.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPlayerBar.update(true);
        // Arrival needs the location permission, which the map asks for when it starts tracking;
        // the activity resumes once it is answered.
        if (mGPSMode && mLocationUpdates == null && LocationUtil.hasLocationPermission(this)) {
            // Subscribed at most once; the subscription lasts until stopLocationUpdates disposes
            // it.
            mLocationUpdates = LocationUtil.updates(LocationServices.getFusedLocationProviderClient(this), LOCATION_REQUEST)
                    .subscribe(this::onLocationChanged, e -> Log.e(TAG, "location updates failed", e));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A tour using background location goes on finding places, and playing them, while
        // paused.
        if (!mTour.useBackgroundLocationService()) {
            stopLocationUpdates();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This also ends updates that background-location tours kept running past onPause.
        stopLocationUpdates();
        // mPlayer is null only when onCreate stopped early for a missing tour; the bar is detached
        // from its callback before the player is released and dropped.
        if (mPlayer != null) {
            mPlayerBar.setCallback(null);
            mPlayer.onActivityDestroy();
            mPlayer = null;
        }
    }

    private void stopLocationUpdates() {
        if (mLocationUpdates != null) {
            mLocationUpdates.dispose();
            mLocationUpdates = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open content page and leaves the screen only when none is open.
        if (!hideContent()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void navUpInternal() {
        // Up behaves like back: it closes content first and finishes only when none is open.
        if (!hideContent()) {
            finish();
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap map) {
        // The tour's own map, from its custom tiles or its OSM database, lies under the route and
        // the pins.
        mMapFrag.setGuide(mTour);
        mMapFrag.setOnMarkerClickListener(this);
        map.setOnInfoWindowClickListener(this);
        map.setInfoWindowAdapter(this);

        LatLngBounds.Builder bounds = LatLngBounds.builder();
        Coordinate[] path = mTour.getTourPath();
        // A route needs at least two points; a single path point is not added to the bounds
        // either.
        if (path != null && path.length > 1) {
            PolylineOptions route = new PolylineOptions().color(mTour.getPathColor()).width(3);
            for (Coordinate point : path) {
                route.add(Utils.toLatLng(point));
                bounds.include(Utils.toLatLng(point));
            }
            map.addPolyline(route);
        }

        // The tour start comes first, and every waypoint is followed by its hints; a pin's index
        // is its place in the overlay, so index 0 is the tour start.
        mPins = new PopupOverlay<>(this, map);
        for (WayPoint wayPoint : mTour.getWayPoints()) {
            addPin(wayPoint, bounds);
            for (WayHints hint : wayPoint.getHints()) {
                addPin(hint, bounds);
            }
        }
        if (mTour.isShowMapMarker()) {
            mMapMarkers = MarkerManager.getInstance().getMarkerOverlay(this, map);
        }
        // Progress is restored only once every pin exists, because saved pin usage refers to pins
        // by index.
        restoreProgress();
        // The bounds hold the route and every pin, so the first view takes in the whole tour.
        mMapFrag.setInitialLatLngBounds(bounds.build());

        // The small compass sits above the locate-me button when that shows, so it is set first.
        if (mGPSMode) {
            mMapFrag.setShowSatelliteSignal(true);
            mMapFrag.setShowLocateMeButton(true);
            mMapFrag.startTracking();
        } else {
            mMapFrag.setShowLocateMeButton(false);
        }
        mMapFrag.setShowCompass(true);
    }

    private void addPin(MappedLocation location, LatLngBounds.Builder bounds) {
        // The new pin's index is the overlay size before adding; e.g. the start is 0, its one hint
        // 1, and the next waypoint 2.
        mPins.addOverlay(new CustomMapPin(this, location, mPins.size()));
        bounds.include(Utils.toLatLng(location.getPosition()));
    }

    private CustomMapPin findPin(MappedLocation location) {
        for (int i = 0; i < mPins.size(); i++) {
            // Compared by identity, since each pin holds the very object the tour returned; null
            // when no pin holds that place.
            if (mPins.getOverlay(i).getLocation() == location) {
                return mPins.getOverlay(i);
            }
        }
        return null;
    }

    private String key(String name) {
        // E.g. guide "g1", locale "en" and name "x" give "g1_en_x", so each tour and language
        // keeps its own progress.
        return mGuideId + "_" + mLocale + "_" + name;
    }

    private int getCurrentIndex() {
        // Gives -1 when the current waypoint is not in the waypoint array.
        return Arrays.asList(mTour.getWayPoints()).indexOf(mTour.getCurrentWayPoint());
    }

    /**
     * A fresh start opens the tour start when its intro audio is to play. Otherwise the saved
     * waypoint is the current one, the saved pins count as used, and the current waypoint's audio
     * waits in the player bar.
     */
    private void restoreProgress() {
        int stopPoint = mTourData.getInt(key(Constants.LOCALE_TOUR_DATA_STOP_POINT), 0);
        // The tour moves to the saved waypoint first, so findPin below finds that waypoint's pin.
        mTour.gotoWayPoint(stopPoint);
        // Pin usage is a comma-joined index list, e.g. "0,3,4"; an entry that isn't a number
        // becomes -1.
        for (String index : StringUtils.split(mTourData.getString(key(Constants.LOCALE_TOUR_DATA_PIN_USAGE), ""), ',')) {
            CustomMapPin pin = mPins.getOverlay(NumberUtils.toInt(index, -1));
            if (pin != null) {
                pin.getLocation().setCompleted(true);
            }
        }

        CustomMapPin current = findPin(mTour.getCurrentWayPoint());
        // A fresh start with intro audio opens the start pin and plays it, showing content if it
        // pops up on its own. A resume past the start loads the saved waypoint without starting it
        // or opening content. Otherwise only the pin states are set.
        if (mFreshStart && mTour.isPlayIntroAudioInTour()) {
            activatePin(current, current.getLocation().autoPopupContent(), true);
        } else if (!mFreshStart && stopPoint != 0) {
            activatePin(current, false, false);
        } else {
            updatePins();
        }
        // Cleared so any later call restores as a resume, not a fresh start.
        mFreshStart = false;
    }

    private void saveProgress() {
        // Records the indexes of completed pins; e.g. completed pins 0 and 3 are stored as "0,3",
        // beside the current waypoint's index.
        List<Integer> used = new ArrayList<>();
        for (int i = 0; i < mPins.size(); i++) {
            if (mPins.getOverlay(i).getLocation().isCompleted()) {
                used.add(i);
            }
        }
        mTourData.edit()
                .putInt(key(Constants.LOCALE_TOUR_DATA_STOP_POINT), getCurrentIndex())
                .putString(key(Constants.LOCALE_TOUR_DATA_PIN_USAGE), StringUtils.join(used, ','))
                .apply();
    }

    /**
     * Opens the pin's place: a waypoint becomes the current one (the one left counts as
     * completed), a hint counts as used. Its audio goes into the player, playing at once when
     * autoStart is set, and its content shows when showContent is set or content is showing, unless
     * the activity is in the background.
     */
    private void activatePin(CustomMapPin pin, boolean showContent, boolean autoStart) {
        MappedLocation location = pin.getLocation();
        if (location instanceof WayPoint) {
            // Opening a waypoint other than the current one counts as arriving, so reopening the
            // last waypoint while it is current does not log the finish again.
            boolean arrived = location != mTour.getCurrentWayPoint();
            mTour.gotoWayPoint(Arrays.asList(mTour.getWayPoints()).indexOf(location));
            if (arrived && getCurrentIndex() == mTour.getWayPoints().length - 1) {
                EventUtil.logGuideFinished(this, mGuideId, EventUtil.GuideType.OUTDOOR);
            }
        } else {
            location.setCompleted(true);
        }
        // Set before updatePins, which marks this pin ACTIVE.
        mActivePin = pin;
        EventUtil.logPointOpened(this, mGuideId, EventUtil.GuideType.OUTDOOR, location.getLocalId());
        updatePins();
        // Saved right after the tour moves, so a restart resumes at this place.
        saveProgress();

        File media = location.getAudioFile();
        // A place without audio empties the player. The same audio again is left playing.
        mPlayer.playMedia(media != null ? media.getAbsolutePath() : null, autoStart);
        mPlayerBar.setContent(location, null);
        mPlayerBar.setVideo(media != null && TourGuideMediaPlayer.isVideo(media.getName()));
        mPlayerBar.setShowPreviousNext(getButtonState());
        mPlayerBar.update(mPlayer.isPrepared());
        // isStateSaved guards the commitNow in showContent, which can't run once state is saved,
        // e.g. when a background-location fix arrives while paused.
        if ((showContent || isContentShown()) && !getSupportFragmentManager().isStateSaved()) {
            showContent(location);
        }
    }

    /**
     * The active pin is ACTIVE; a place completed, the current waypoint and its hints are USED; a
     * place that can be reached now is DEFAULT, and the rest are FUTURE. When the tour activates all
     * points every waypoint not yet visited can be reached, otherwise only the one after the
     * current one; a hint can be reached while its waypoint can.
     */
    private void updatePins() {
        WayPoint current = mTour.getCurrentWayPoint();
        for (int i = 0; i < mPins.size(); i++) {
            CustomMapPin pin = mPins.getOverlay(i);
            MappedLocation location = pin.getLocation();
            // A hint is judged by its parent waypoint, so it becomes reachable together with it.
            WayPoint wayPoint = location instanceof WayHints ? ((WayHints) location).getParent() : (WayPoint) location;
            MappedLocation.PinState state;
            // Example without activeAllPoints and current index 2: waypoint 2 and its hints are
            // USED, waypoint 3 and its uncompleted hints are DEFAULT unless waypoint 3 is
            // completed, and waypoint 5 is FUTURE.
            if (pin == mActivePin) {
                state = MappedLocation.PinState.ACTIVE;
            } else if (location.isCompleted() || wayPoint == current) {
                state = MappedLocation.PinState.USED;
            } else if (!wayPoint.isCompleted() && (mTour.activeAllPoints()
                    || Arrays.asList(mTour.getWayPoints()).indexOf(wayPoint) == getCurrentIndex() + 1)) {
                state = MappedLocation.PinState.DEFAULT;
            } else {
                state = MappedLocation.PinState.FUTURE;
            }
            // setPinState runs only when the state actually changes.
            if (pin.getPinState() != state) {
                pin.setPinState(state);
            }
        }
    }

    private PlayerBar.PreviousNextButtonState getButtonState() {
        // Example with four waypoints: index 0 gives NEXT, 1 and 2 give ALL, 3 gives PREVIOUS; a
        // tour of one waypoint gives NONE.
        int index = getCurrentIndex();
        boolean hasNext = index < mTour.getWayPoints().length - 1;
        if (index > 0) {
            return hasNext ? PlayerBar.PreviousNextButtonState.ALL : PlayerBar.PreviousNextButtonState.PREVIOUS;
        }
        return hasNext ? PlayerBar.PreviousNextButtonState.NEXT : PlayerBar.PreviousNextButtonState.NONE;
    }

    private void openWayPoint(int index) {
        WayPoint[] wayPoints = mTour.getWayPoints();
        // Indexes past either end, as from previous at the start, do nothing; the waypoint opens
        // with its audio playing, and content follows only if already showing.
        if (index >= 0 && index < wayPoints.length) {
            activatePin(findPin(wayPoints[index]), false, true);
        }
    }

    /**
     * Only a fix better than the last one counts. The first place in tour order that can be
     * reached now and whose radius holds the fix opens.
     */
    void onLocationChanged(Location location) {
        // A rejected fix changes nothing, not even the accuracy shown on the map.
        if (!isBetterLocation(location, mLocation)) {
            return;
        }
        mLocation = location;
        mMapFrag.updateAccuracy(location.getAccuracy());
        // Fixes can arrive before the map is ready; they are kept as the best fix but open
        // nothing.
        if (mPins == null) {
            return;
        }
        for (int i = 0; i < mPins.size(); i++) {
            CustomMapPin pin = mPins.getOverlay(i);
            MappedLocation place = pin.getLocation();
            // Only DEFAULT pins qualify, so used, active and future places never open by GPS, and
            // the break opens at most one place per fix.
            if (pin.getPinState() == MappedLocation.PinState.DEFAULT && place.isArrived(location)) {
                activatePin(pin, place.autoPopupContent(), place.autoPlayAudio());
                break;
            }
        }
    }

    private boolean isContentShown() {
        return getSupportFragmentManager().findFragmentById(R.id.tour_content) != null;
    }

    private ContentFragment getContentFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tour_content);
        return fragment instanceof ContentFragment ? (ContentFragment) fragment : null;
    }

    /**
     * The place's page when it has one, else its title, text, image (or video); the player bar then
     * shows only the player, with previous and next.
     */
    private void showContent(MappedLocation location) {
        Fragment fragment;
        if (location.getPageFile() != null) {
            fragment = SimpleWebViewFragment.newInstance(location.getTitle(), location.getPageFile(), false, 0);
        } else {
            fragment = ContentFragment.newInstance(location.getTitle(), location.getSubtitle(), 0,
                    location.getImageFile(), 0, location.getAudioFile(), Utils.getPixelFromDp(getResources(), 10));
        }
        // commitNow places the fragment before the panel turns visible and before callers such as
        // toggleFullscreen look it up with getContentFragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.tour_content, fragment).commitNow();
        findViewById(R.id.tour_content).setVisibility(View.VISIBLE);
        mPlayerBar.setShowOnlyPlayer(true);
    }

    /**
     * Back to the map; false when no content was showing.
     */
    private boolean hideContent() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tour_content);
        if (fragment == null) {
            return false;
        }
        // The removal is immediate, so isContentShown is false as soon as this returns.
        getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        findViewById(R.id.tour_content).setVisibility(View.GONE);
        mPlayerBar.setShowOnlyPlayer(false);
        return true;
    }

    // Begin map callbacks
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Markers that aren't tour pins, such as map markers, and taps before the map is ready
        // fall through with no place opened.
        CustomMapPin pin = mPins != null ? mPins.getPin(marker) : null;
        // A place that can be reached, or was, opens on a tap; places still ahead only show their
        // popup.
        if (pin != null && pin.getPinState() != MappedLocation.PinState.FUTURE) {
            activatePin(pin, true, pin.getLocation().autoPlayAudio());
        }
        // The map then centres on the pin and shows its popup.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // A tour pin's popup opens its place unless it is still ahead; any other popup goes to the
        // map markers when they are shown.
        CustomMapPin pin = mPins != null ? mPins.getPin(marker) : null;
        if (pin != null) {
            if (pin.getPinState() != MappedLocation.PinState.FUTURE) {
                activatePin(pin, true, pin.getLocation().autoPlayAudio());
            }
        } else if (mMapMarkers != null) {
            MarkerManager.onInfoWindowClicked(this, mMapMarkers, marker);
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null lets the map draw its default frame around the view from getInfoContents.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Tour pins answer first; map markers are asked only when the marker is not a tour pin.
        View view = mPins != null ? mPins.getInfoWindow(marker) : null;
        if (view == null && mMapMarkers != null) {
            view = mMapMarkers.getInfoWindow(marker);
        }
        return view;
    }
    // End map callbacks

    // Begin media callbacks
    @Override
    public void onError(String uid) {
        mPlayerBar.onError();
    }

    @Override
    public void onStart(String uid) {
        mPlayerBar.update(true);
    }

    @Override
    public void onMediaPlayed(String uid) {
        mPlayerBar.onComplete();
    }

    @Override
    public void onPrepared(String uid) {
        mPlayerBar.update(true);
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        ContentFragment fragment = getContentFragment();
        // A zero width is not passed on to the content page.
        if (fragment != null && width > 0) {
            fragment.videoSizeChanged(new Point(width, height));
        }
    }

    @Override
    public void onAudioFocusLoss() {
        mPlayerBar.update(true);
    }

    @Override
    public void showVideoDisplay() {
        ContentFragment fragment = getContentFragment();
        if (fragment != null) {
            fragment.showVideo();
        }
    }

    @Override
    public void hideVideoDisplay() {
        ContentFragment fragment = getContentFragment();
        if (fragment != null) {
            fragment.hideVideo();
        }
    }
    // End media callbacks

    // Begin content callbacks
    @Override
    public void startAudio() {
        // Goes through the bar callback, so a start after the end replays from 0 here too.
        mPlayerBarCallback.start();
        mPlayerBar.update(true);
    }

    @Override
    public void pauseAudio() {
        mPlayer.pause();
        mPlayerBar.update(true);
    }

    @Override
    public int getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public void seekTo(int seekPos) {
        mPlayer.seekTo(seekPos);
    }

    @Override
    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    /**
     * A video is drawn on the content page's texture while the page shows.
     */
    @Override
    public void onSurfaceTextureAvailable(ContentFragment contentFragment, SurfaceTexture surface, int width, int height) {
        // A new Surface wraps each texture; the player draws on it until the texture is destroyed.
        mSurface = new Surface(surface);
        mPlayer.setSurface(mSurface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(ContentFragment contentFragment, SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(ContentFragment contentFragment, SurfaceTexture surface) {
        // mPlayer may already be null after onDestroy; the player is detached before the surface
        // it draws on is released.
        if (mPlayer != null) {
            mPlayer.setSurface(null);
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        // True lets the view release the texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(ContentFragment contentFragment, SurfaceTexture surface) {
    }
    // End content callbacks

    private final PlayerBar.PlayerBarCallback mPlayerBarCallback = new PlayerBar.PlayerBarCallback() {
        @Override
        public void start() {
            // Pressing play after the end plays again from the start.
            if (mPlayer.getCurrentPosition() == mPlayer.getDuration()) {
                mPlayer.seekTo(0);
            }
            mPlayer.start();
        }

        @Override
        public void pause() {
            mPlayer.pause();
        }

        @Override
        public int getDuration() {
            return mPlayer.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return mPlayer.getCurrentPosition();
        }

        @Override
        public void seekTo(int position) {
            mPlayer.seekTo(position);
        }

        @Override
        public boolean isPlaying() {
            return mPlayer.canPause();
        }

        @Override
        public boolean isPrepared() {
            return mPlayer.isPrepared();
        }

        @Override
        public boolean isCompleted() {
            return mPlayer.isCompleted();
        }

        @Override
        public boolean isFullscreen() {
            return false;
        }

        @Override
        public void onPreviousClicked() {
            // Steps one waypoint from the current one; openWayPoint ignores indexes past either
            // end.
            openWayPoint(getCurrentIndex() - 1);
        }

        @Override
        public void onNextClicked() {
            openWayPoint(getCurrentIndex() + 1);
        }

        /**
         * The video goes full screen from its content page, which takes the result back and
         * carries on from where the full-screen video stopped.
         */
        @Override
        public void toggleFullscreen() {
            // Without an active place that has a media file there is nothing to show full screen.
            if (mActivePin == null || mActivePin.getLocation().getAudioFile() == null) {
                return;
            }
            // The full-screen result is delivered to a fragment, so a content page is opened first
            // when none shows.
            if (getContentFragment() == null) {
                TourGuideActivity.this.showContent(mActivePin.getLocation());
            }
            // Looked up again after the commit. A place with its own page gets a
            // SimpleWebViewFragment, not a ContentFragment, and then nothing starts.
            ContentFragment fragment = getContentFragment();
            if (fragment != null) {
                // The player is paused before its position is read, so the full-screen video
                // starts where the player stopped.
                mPlayer.pause();
                FullscreenVideo.startFullscreenVideo(fragment,
                        Uri.fromFile(mActivePin.getLocation().getAudioFile()), mPlayer.getCurrentPosition());
            }
        }

        @Override
        public void showContent() {
            if (mActivePin != null) {
                TourGuideActivity.this.showContent(mActivePin.getLocation());
            }
        }

        @Override
        public void onChallengeClicked() {
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        }
    };
}
