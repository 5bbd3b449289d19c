/*
 * Models one graph vertex on an indoor floor, with a position, a radius and an id, read from a
 * JSON object that is passed its floor by the caller. Equality and hashing use only the id, so
 * nodes can be looked up or deduplicated in hash-based collections by id alone.
 */
package com.cynovik.sdk.core.model.indoor;

import android.util.JsonReader;
import android.util.Log;

import com.sromku.polygon.Point;

import java.io.IOException;

@SuppressWarnings("WeakerAccess")
public class WayNode {
    private final static String TAG = WayNode.class.getName();

    public final long id;
    public final Point point;
    public final double radius;
    public final IndoorFloor floor;

    public static WayNode fromJson(JsonReader reader, IndoorFloor floor) throws IOException {
        long id = 0;
        // Radius defaults to 1 and point to null when their keys are absent, so callers may
        // receive a node without a position.
        double radius = 1;
        Point point = null;

        reader.beginObject();
        while (reader.hasNext()) { // JsonToken.END_OBJECT token
            String name = reader.nextName();
            if ("id".equals(name)) {
                id = reader.nextLong();
            } else if ("point".equals(name)) {
                reader.beginArray();
                // The pair is read as x then y, and both are narrowed to float for the polygon
                // library's Point.
                point = new Point((float) reader.nextDouble(), (float) reader.nextDouble());
                reader.endArray();
            } else if ("radius".equals(name)) {
                radius = reader.nextDouble();
            } else {
                Log.e(TAG, "Skip node value: " + name);
                reader.skipValue();
            }
        }
        reader.endObject();
        return new WayNode(floor, id, point, radius);
    }

    public WayNode(IndoorFloor floor, long id, Point point, double radius) {
        this.floor = floor;
        this.id = id;
        this.point = point;
        this.radius = radius;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves, consistent with
        // equals, which also looks only at id.
        return (int)(id ^ (id >>> 32));
    }

    @Override
    public boolean equals(Object o) {
        // The floor is ignored, so two nodes with equal ids on different floors compare equal.
        return (o instanceof WayNode) && id == ((WayNode) o).id;
    }
}
