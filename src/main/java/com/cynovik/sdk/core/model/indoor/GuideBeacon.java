/*
 * Holds one indoor beacon: its uuid, major and minor identity, an x/y position, a maximum distance
 * and a floor-activation flag. Instances come from fromJson, which streams one JSON object, or
 * from the constructor directly. The proximity band is derived from the maximum distance once,
 * when the beacon is constructed. A used flag starts false and is set by callers through setUsed.
 */
package com.cynovik.sdk.core.model.indoor;

import android.util.JsonReader;
import android.util.Log;

import com.cynovik.sdk.core.model.BeaconCollection;

import java.io.IOException;

public class GuideBeacon implements BeaconCollection.Beacon {
    /**
     * Used when the JSON has no "max" key, and it falls in the FAR band.
     */
    public static final double DEFAULT_MAX = 5.5;
    public static final String NAME_ACTIVATE_FLOOR = "activate_floor";
    public static final String NAME_ID = "id";
    public static final String NAME_MAJOR = "major";
    public static final String NAME_MAX = "max";
    public static final String NAME_MINOR = "minor";
    public static final String NAME_POSITION_X = "x";
    public static final String NAME_POSITION_Y = "y";
    public static final String NAME_UUID = "uuid";
    private static final String TAG = "GuideBeacon";
    private BeaconCollection.Proximity mProximity;
    private int mMajor;
    private int mMinor;
    private int mId;
    private double mPositionX;
    private double mPositionY;
    private double mMaxDistance;
    private boolean mUsed;
    private String mUuid;
    private boolean mActivateFloor = false;

    /**
     * The bands are max ≤ 1.0 for IMMEDIATE, ≤ 3.0 for NEAR, and anything larger for FAR. For
     * example 3.0 gives NEAR, and the default 5.5 gives FAR.
     */
    public GuideBeacon(int id, String uuid, int major, int minor, double x, double y, double max, boolean activateFloor) {
        mUsed = false;
        mId = id;
        mUuid = uuid;
        mMajor = major;
        mMinor = minor;
        mPositionX = x;
        mPositionY = y;
        this.mMaxDistance = max;
        if (mMaxDistance <= 1.0) {
            mProximity = BeaconCollection.Proximity.IMMEDIATE;
        } else if (mMaxDistance <= 3.0) {
            mProximity = BeaconCollection.Proximity.NEAR;
        } else {
            mProximity = BeaconCollection.Proximity.FAR;
        }

        mActivateFloor = activateFloor;
    }

    /**
     * The reader must be positioned at the start of an object, and this call consumes the object
     * through endObject. Keys may come in any order, and if a key repeats, the last value wins.
     * Missing keys keep their defaults: 0 for numbers, a null uuid, 5.5 for max and false for the
     * floor flag. Unknown keys are logged and skipped so the reader stays aligned, and a value of
     * the wrong type makes the reader throw.
     */
    static GuideBeacon fromJson(JsonReader reader) throws IOException {
        int id = 0;
        int major = 0;
        int minor = 0;
        double positionX = 0;
        double positionY = 0;
        double max = DEFAULT_MAX;
        boolean activateFloor = false;
        String uuid = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (NAME_ID.equals(name)) {
                id = reader.nextInt();
            } else if (NAME_MAJOR.equals(name)) {
                major = reader.nextInt();
            } else if (NAME_MINOR.equals(name)) {
                minor = reader.nextInt();
            } else if (NAME_POSITION_X.equals(name)) {
                positionX = reader.nextDouble();
            } else if (NAME_POSITION_Y.equals(name)) {
                positionY = reader.nextDouble();
            } else if (NAME_MAX.equals(name)) {
                max = reader.nextDouble();
            } else if (NAME_ACTIVATE_FLOOR.equals(name)) {
                activateFloor = reader.nextBoolean();
            } else if (NAME_UUID.equals(name)) {
                uuid = reader.nextString();
            } else {
                Log.e(TAG, "Skip beacon value for name: " + name);
                reader.skipValue();
            }
        }
        reader.endObject();
        return new GuideBeacon(id, uuid, major, minor, positionX, positionY, max, activateFloor);
    }

    @Override
    public void setUsed(boolean used) {
        mUsed = used;
    }

    public boolean isUsed() {
        return mUsed;
    }

    public int getId() {
        return mId;
    }

    public String getUUID() {
        return mUuid;
    }

    @Override
    public int getMajor() {
        return mMajor;
    }

    public void setMajor(int major) {
        this.mMajor = major;
    }

    @Override
    public int getMinor() {
        return mMinor;
    }

    public void setMinor(int minor) {
        this.mMinor = minor;
    }

    @Override
    public double getPositionX() {
        return mPositionX;
    }

    public void setPositionX(double positionX) {
        this.mPositionX = positionX;
    }

    @Override
    public double getPositionY() {
        return mPositionY;
    }

    public void setPositionY(double positionY) {
        this.mPositionY = positionY;
    }

    @Override
    public double getMaxDistance() {
        return mMaxDistance;
    }

    public void setMaxDistance(double maxDistance) {
        this.mMaxDistance = maxDistance;
    }

    @Override
    public BeaconCollection.Proximity getProximity() {
        return mProximity;
    }

    public boolean canActivateFloor() {
        return mActivateFloor;
    }
}
