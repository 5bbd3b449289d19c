/*
 * Read-only contract for a set of beacons laid out on a plane of given width and height. Each
 * beacon reports its major and minor ids, position, maximum distance and proximity, and accepts a
 * used flag.
 */
package com.cynovik.sdk.core.model;

import java.util.List;

public interface BeaconCollection {
    enum Proximity {IMMEDIATE, NEAR, FAR, UNKNOWN}

    boolean showUserLocation();

    List<? extends Beacon> getBeacons();

    double getHeight();

    double getWidth();

    interface Beacon{
        int getMajor();
        int getMinor();
        double getPositionX();
        double getPositionY();
        double getMaxDistance();
        Proximity getProximity();
        void setUsed(boolean used);
    }
}
