/*
 * Models a tour as an ordered array of waypoints with a cursor on the current one. The constructor
 * builds slot 0 from the guide's own configuration and the first start route. It then builds one
 * WayPoint per entry of the waypoints array, each matched to the route whose from_waypoint equals
 * its id. The navigation methods move the cursor and mark the point being left as completed, and
 * WayPoint passes that flag on to its hints.
 */
package com.cynovik.sdk.core.model.tour;

import com.cynovik.plist.util.False;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.model.Guide;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.util.TreeMap;

public class Tour extends Guide {

    private final String mGuideId;
    private final String mLocaleCode;
    private final WayPoint[] mWayPoints;
    /**
     * Defaults to normal, but the constructor replaces it with null when tour_type is absent.
     */
    private String mTourType = "normal";
    /**
     * Set in the constructor: true for an easter-egg tour type (case-insensitive) or when there
     * are no waypoint routes.
     */
    private boolean mActiveAllPoints = false;
    private static final String NAME_BACKGROUND_LOCATION_SERVICE = "background_location_service";
    /**
     * Stays true unless the plist stores an explicit false under background_location_service.
     */
    private boolean mBackgroundLocationService = true;

    /**
     * Index of current way point
     */
    private int mCurrentWayPoint;

    public Tour(String guideId, PListDict configFile) {
        super(guideId, configFile);
        mGuideId = guideId;

        mLocaleCode = configFile.getConfiguration(PLIST_KEY_LANGUAGE_CODE).getValue();

        PListString tourTypeConfig  = configFile.getConfiguration(PLIST_KEY_TOUR_TYPE);
        mTourType = tourTypeConfig == null ? null : tourTypeConfig.getValue();

        PListArray wayPoints  = configFile.getConfigurationArray(PLIST_KEY_WAYPOINTS);
        PListArray startRoutes = configFile.getConfigurationArray(PLIST_KEY_START_ROUTES);
        PListArray wayPointRoutes = configFile.getConfigurationArray(PLIST_KEY_WAYPOINT_ROUTES);

        // Routes are keyed by their from_waypoint value, and when two routes share a source the
        // later one wins. A route without from_waypoint throws NullPointerException.
        TreeMap<String, PListDict> routes = new TreeMap<String, PListDict>();
        if (wayPointRoutes != null) {
            for (PListObject po: wayPointRoutes) {
                PListDict pd = (PListDict)po;
                routes.put(pd.getConfiguration(PLIST_KEY_FROM_WAYPOINT).getValue(), pd);
            }
        }

        mCurrentWayPoint = 0;
        // One extra slot holds the start point. Three plist waypoints give an array of length 4,
        // with plist entry i at index i + 1.
        mWayPoints = new WayPoint[wayPoints == null ? 1 : wayPoints.size() + 1];

        //Generate way point of tour from plist file
        mWayPoints[0] = new WayPoint(mGuideId, mLocaleCode, configFile, (startRoutes != null && startRoutes.size() != 0)?
                (PListDict)startRoutes.get(0): null);

        for (int i = 1; i < mWayPoints.length; i++) {
            PListDict pd = (PListDict) wayPoints.get(i - 1);
            // A waypoint with no matching route gets null, which leaves its clue fields unset.
            PListDict route = routes.get(pd.getConfiguration(PLIST_KEY_ID).getValue());
            mWayPoints[i] = new WayPoint(mGuideId, mLocaleCode, pd, route);
        }

        mActiveAllPoints = TOUR_TYPE_EASTER_EGG.equalsIgnoreCase(mTourType)
                || wayPointRoutes == null || wayPointRoutes.size() == 0;

        PListObject bgServiceObj = configFile.getConfigurationObject(NAME_BACKGROUND_LOCATION_SERVICE);
        // Only a False object turns the service off; a missing key or any other value keeps it on.
        if (bgServiceObj != null && bgServiceObj instanceof False)
            mBackgroundLocationService = false;
    }

    @Override
    protected File getGuideRoot() {
        return LfyResource.getGuideFiles(mGuideId, mLocaleCode, "");
    }

    public String getId() {
        return mGuideId;
    }

    @Override
    public String getLocaleCode() {
        return mLocaleCode;
    }

    public boolean useBackgroundLocationService() {
        return mBackgroundLocationService;
    }

    public boolean activeAllPoints() {
        return mActiveAllPoints;
    }

    /**
     * @return Current way point
     */
    public WayPoint getCurrentWayPoint() {
        // Returns null only if the cursor is out of range; the cursor starts at 0, and
        // gotoWayPoint only moves it to valid indexes.
        if (mCurrentWayPoint < 0 || mCurrentWayPoint >= mWayPoints.length)
            return null;
        return mWayPoints[mCurrentWayPoint];
    }

    public WayPoint gotoNextWayPoint() {
        // Returns null at the last point, so callers can detect the end of the tour.
        if (mCurrentWayPoint < 0 || mCurrentWayPoint >= mWayPoints.length - 1)
            return null;

        return gotoWayPoint(mCurrentWayPoint + 1);
    }

    public WayPoint gotoPreviousWayPoint() {
        // Returns null at the start point, index 0.
        if (mCurrentWayPoint <= 0 || mCurrentWayPoint >= mWayPoints.length)
            return null;

        return gotoWayPoint(mCurrentWayPoint - 1);
    }

    /**
     * Jump to chosen way point the {@code next} method then can be used normally
     * Note: If the argument is invalid (less 0 or larger than size - 1) this method does nothing.
     *
     * @param index Next way point index
     * @return Way point of chosen index or {@code null} if argument is invalid
     */
    public WayPoint gotoWayPoint(int index) {
        if (index < 0 || index >= mWayPoints.length)
            return null;
        // Staying on the same index marks nothing as completed.
        if (mCurrentWayPoint == index)
            return mWayPoints[mCurrentWayPoint];

        // The point being left is marked completed even when moving backwards or skipping ahead.
        // Going from 1 to 3 completes point 1 but not point 2.
        mWayPoints[mCurrentWayPoint].setCompleted(true);
        mCurrentWayPoint = index;
        return mWayPoints[mCurrentWayPoint];
    }


    /**
     * @return Array of way points
     */
    public WayPoint[] getWayPoints() {
        return mWayPoints;
    }

    private static final String PLIST_KEY_ID = "id";
    private static final String PLIST_KEY_LANGUAGE_CODE = "language_code";
    private static final String PLIST_KEY_TOUR_TYPE = "tour_type";
    private static final String PLIST_KEY_WAYPOINTS = "waypoints";
    private static final String PLIST_KEY_START_ROUTES = "start_routes";
    private static final String PLIST_KEY_WAYPOINT_ROUTES = "waypoint_routes";
    private static final String PLIST_KEY_FROM_WAYPOINT = "from_waypoint";
    private static final String PLIST_KEY_TO_WAYPOINT = "to_waypoint";
    private static final String PLIST_KEY_TRAVEL_TYPE = "travel_type";
    public static final String TOUR_TYPE_EASTER_EGG = "tour_easter_egg";
}
