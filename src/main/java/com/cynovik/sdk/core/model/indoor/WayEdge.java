/*
 * Holds one weighted link between two way nodes, identified by node ids rather than node
 * references, with a direction and an edge type. fromJson reads one JSON object, starting from
 * defaults of id, ends and weight 0, two-way and normal, and overwrites only the keys it finds;
 * the public constructor builds the same immutable value directly.
 */
package com.cynovik.sdk.core.model.indoor;

import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;

@SuppressWarnings("WeakerAccess")
public class WayEdge {
    private final static String TAG = WayEdge.class.getName();

    public enum EdgeDirection {
        ONE_WAY, TWO_WAY
    }

    public enum EdgeType {
        NORMAL, STAIR
    }

    public final long id;
    public final long fromNodeId;
    public final long toNodeId;
    public final double weight;
    public final EdgeDirection direction;
    public final EdgeType edgeType;

    public static WayEdge fromJson(JsonReader reader) throws IOException {
        long id = 0;
        long from = 0;
        long to = 0;
        double weight = 0;
        EdgeDirection direction = EdgeDirection.TWO_WAY;
        EdgeType edgeType = EdgeType.NORMAL;

        reader.beginObject();
        while (reader.hasNext()) { // JsonToken.END_OBJECT token
            String name = reader.nextName();
            if ("id".equals(name)) {
                id = reader.nextLong();
            } else if ("from_node".equals(name)) {
                from = reader.nextLong();
            } else if ("to_node".equals(name)) {
                to = reader.nextLong();
            } else if ("weight".equals(name)) {
                weight = reader.nextDouble();
            } else if ("direction".equals(name)) {
                // Only the exact string "ONE_WAY" makes the edge one-way; any other text, such as
                // "one_way" or "BOTH", gives TWO_WAY.
                direction = "ONE_WAY".equals(reader.nextString()) ? EdgeDirection.ONE_WAY : EdgeDirection.TWO_WAY;
            } else if ("edge_type".equals((name))) {
                // Likewise only "STAIR" marks a stair edge; every other string means NORMAL.
                edgeType = "STAIR".equals(reader.nextString()) ? EdgeType.STAIR : EdgeType.NORMAL;
            } else {
                // Unknown keys are logged and their values skipped so the reader stays on the next
                // name.
                Log.e(TAG, "Skip node value: " + name);
                reader.skipValue();
            }
        }
        reader.endObject();
        return new WayEdge(id, from, to, weight, direction, edgeType);
    }

    public WayEdge(long id, long from, long to, double weight, EdgeDirection direction, EdgeType edgeType) {
        this.id = id;
        fromNodeId = from;
        toNodeId = to;
        this.weight = weight;
        this.direction = direction;
        this.edgeType = edgeType;
    }
}
