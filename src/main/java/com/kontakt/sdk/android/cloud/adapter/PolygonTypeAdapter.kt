/*
 * Converts Polygon to and from a JSON object holding an id and a polygon list of points. Both
 * values go through Gson's adapters for UUID and List of PolygonPoint. read skips unknown names
 * and requires both fields.
 */
package com.kontakt.sdk.android.cloud.adapter

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.kontakt.sdk.android.common.model.Polygon
import com.kontakt.sdk.android.common.model.PolygonPoint
import java.util.UUID

internal class PolygonTypeAdapter(private val gson: Gson) : TypeAdapter<Polygon>() {

    private val uuidAdapter by lazy(LazyThreadSafetyMode.NONE) {
        gson.getAdapter(UUID::class.java)
    }
    private val listPolygonpointAdapter by lazy(LazyThreadSafetyMode.NONE) {
        // The cast is unchecked because Gson returns the adapter for a parameterized TypeToken
        // without the element type in its signature.
        gson.getAdapter(TypeToken.getParameterized(List::class.java, PolygonPoint::class.java)) as TypeAdapter<List<PolygonPoint>>
    }

    override fun write(writer: JsonWriter, polygon: Polygon?) {
        if (polygon == null) {
            writer.nullValue()
            return
        }

        writer.beginObject()
        writer.name("id")
        uuidAdapter.write(writer, polygon.id)

        writer.name("polygon")
        listPolygonpointAdapter.write(writer, polygon.polygon)
        writer.endObject()
    }

    /**
     * A JSON null yields a null Polygon instead of failing, so a polygon list may contain null
     * entries.
     */
    override fun read(reader: JsonReader): Polygon? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        var id: UUID? = null
        var polygon: List<PolygonPoint>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }

            when (reader.nextName()) {
                "id" -> id = uuidAdapter.read(reader)
                "polygon" -> polygon = listPolygonpointAdapter.read(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Both id and polygon must be present and non-null, or !! throws NullPointerException; an
        // empty point list is accepted.
        return Polygon(id!!, polygon!!)
    }
}
