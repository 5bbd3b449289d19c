/*
 * Serializes Image to and from JSON for Gson. It maps captureTime, pngBase64, rawBase64 and
 * calibrationBase64 to the JSON names captured, content, raw and calibration, and writes
 * recognitionBoxes under its own name. Each value goes through a lazily resolved Gson adapter for
 * Date, String or List of Polygon. read tolerates missing fields except recognitionBoxes.
 */
package com.kontakt.sdk.android.cloud.adapter

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.kontakt.sdk.android.common.model.Image
import com.kontakt.sdk.android.common.model.Polygon
import java.util.Date

internal class ImageTypeAdapter(private val gson: Gson) : TypeAdapter<Image>() {

    /**
     * The Date format comes from the configuration of the Gson instance, so written and read dates
     * agree only when the same configuration is used.
     */
    private val dateAdapter by lazy(LazyThreadSafetyMode.NONE) {
        gson.getAdapter(Date::class.java)
    }
    private val stringAdapter by lazy(LazyThreadSafetyMode.NONE) {
        gson.getAdapter(String::class.java)
    }
    private val listPolygonAdapter by lazy(LazyThreadSafetyMode.NONE) {
        // Gson types the result for a parameterized TypeToken loosely, so the cast to
        // List<Polygon> is unchecked; its elements use whatever Polygon adapter Gson resolves.
        gson.getAdapter(TypeToken.getParameterized(List::class.java, Polygon::class.java)) as TypeAdapter<List<Polygon>>
    }

    override fun write(writer: JsonWriter, image: Image?) {
        if (image == null) {
            writer.nullValue()
            return
        }

        // Keys are written in a fixed order, but read accepts them in any order.
        writer.beginObject()
        writer.name("captured")
        dateAdapter.write(writer, image.captureTime)

        writer.name("content")
        stringAdapter.write(writer, image.pngBase64)

        writer.name("raw")
        stringAdapter.write(writer, image.rawBase64)

        writer.name("calibration")
        stringAdapter.write(writer, image.calibrationBase64)

        writer.name("recognitionBoxes")
        listPolygonAdapter.write(writer, image.recognitionBoxes)
        writer.endObject()
    }

    override fun read(reader: JsonReader): Image? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        var captured: Date? = null
        var content: String? = null
        var raw: String? = null
        var calibration: String? = null
        var recognitionBoxes: List<Polygon>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }

            when (reader.nextName()) {
                "captured" -> captured = dateAdapter.read(reader)
                "content" -> content = stringAdapter.read(reader)
                "raw" -> raw = stringAdapter.read(reader)
                "calibration" -> calibration = stringAdapter.read(reader)
                "recognitionBoxes" -> recognitionBoxes = listPolygonAdapter.read(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Only recognitionBoxes is enforced with !!, throwing NullPointerException when it is
        // absent; the date and the three strings may be null in the result.
        return Image(captured, content, raw, calibration, recognitionBoxes!!)
    }
}
