/*
 * Adapts a beacon entry from a property-list dictionary to BeaconCollection.Beacon, reading its
 * uuid, major and minor numbers and turning a proximity name into a proximity class plus a maximum
 * distance. All values are fixed at construction; setUsed stores nothing and both position getters
 * return 0.
 */
package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class WaypointBeacon implements Serializable, BeaconCollection.Beacon
{
    private static final long serialVersionUID = -1928442971431669223L;

    private final String uuid;
    private final int major;
    private final int minor;
	private final float distance;
    private final BeaconCollection.Proximity proximity;

    public WaypointBeacon(PListDict beaconDict)
    {
        this.uuid = PListUtils.getStringOrNull(beaconDict, "uuid");
        // Missing major or minor values default to 0.
        this.major = PListUtils.getIntWithDefault(beaconDict, "major", 0);
        this.minor = PListUtils.getIntWithDefault(beaconDict, "minor", 0);
        String db_proximity=PListUtils.getStringOrNull(beaconDict, "proximity");
        // StringUtils.equals is null-safe, so a missing proximity falls through to the far case;
        // only the exact upper-case IMMEDIATE or NEAR select a closer range.
        if( StringUtils.equals(db_proximity, "IMMEDIATE"))
        {
            distance=0.95F;
            proximity= BeaconCollection.Proximity.IMMEDIATE;
        }
        else if(StringUtils.equals(db_proximity, "NEAR"))
        {
            distance=6;
            proximity= BeaconCollection.Proximity.NEAR;
        }
        else//far
        {
            // Float.MAX_VALUE puts no upper bound on the distance for a far beacon.
            distance=Float.MAX_VALUE;
            proximity= BeaconCollection.Proximity.FAR;
        }
    }


    public String getUuid()
    {
        return this.uuid;
    }

    @Override
    public void setUsed(boolean isUsed){
    }

    @Override
    public int getMajor()
    {
        return this.major;
    }

    @Override
    public int getMinor()
    {
        return this.minor;
    }

    @Override
    public double getMaxDistance()
    {
        return this.distance;
    }

    @Override
    public BeaconCollection.Proximity getProximity()
    {
        return this.proximity;
    }

    @Override
    public double getPositionX()
    {
        return 0;
    } // not supported

    @Override
    public double getPositionY()
    {
        return 0;
    }

}
