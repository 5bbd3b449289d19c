/*
 * An immutable, serializable point whose string constructor splits on commas, parses two or three
 * numbers and passes them on through a private array constructor, with altitude 0 when only two
 * are given.
 */
package com.cynovik.sdk.core.model;

import java.io.Serializable;

/**
 * A point on the earth in degrees, with an altitude in metres (0 when unknown).
 */
public class Coordinate implements Serializable {

    private static final long serialVersionUID = 3523746530617425161L;

    public final double latitude;
    public final double longitude;
    public final double altitude;

    public Coordinate(double latitude, double longitude) {
        this(latitude, longitude, 0);
    }

    public Coordinate(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    /**
     * Parses "lat,lon" or "lat,lon,alt", e.g. "64.1466,-21.9426"; spaces around the numbers are
     * ignored. Anything else throws NumberFormatException.
     */
    public Coordinate(String coordinate) {
        this(parse(coordinate));
    }

    /**
     * Lets the string constructor run parse first and still chain to this(...), which has to be
     * its first statement.
     */
    private Coordinate(double[] values) {
        this(values[0], values[1], values[2]);
    }

    private static double[] parse(String coordinate) {
        String[] parts = coordinate.split(",");
        // "1,2,3,4" has four parts and is refused; "1,2," splits into two parts, because split
        // drops trailing empty strings.
        if (parts.length < 2 || parts.length > 3) {
            throw new NumberFormatException("not a coordinate: " + coordinate);
        }
        return new double[]{
                Double.parseDouble(parts[0].trim()),
                Double.parseDouble(parts[1].trim()),
                parts.length == 3 ? Double.parseDouble(parts[2].trim()) : 0};
    }
}
