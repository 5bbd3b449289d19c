/*
 * Converts ImageResponse to and from JSON by hand for Gson. write emits an object with uniqueId
 * and image. read walks the object's names and hands each value to the String or Image adapter
 * that the Gson instance supplies. Both adapters are resolved lazily on first use.
 */
package com.kontakt.sdk.android.cloud.adapter

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.kontakt.sdk.android.common.model.Image
import com.kontakt.sdk.android.common.model.ImageResponse

internal class ImageResponseTypeAdapter(private val gson: Gson) : TypeAdapter<ImageResponse>() {

    /**
     * LazyThreadSafetyMode.NONE adds no locking, so first use from two threads at once may resolve
     * the adapter twice.
     */
    private val stringAdapter by lazy(LazyThreadSafetyMode.NONE) {
        gson.getAdapter(String::class.java)
    }

    private val imageAdapter by lazy(LazyThreadSafetyMode.NONE) {
        gson.getAdapter(Image::class.java)
    }

    override fun write(writer: JsonWriter, response: ImageResponse?) {
        if (response == null) {
            writer.nullValue()
            return
        }

        writer.beginObject()
        writer.name("uniqueId")
        stringAdapter.write(writer, response.uniqueId)

        writer.name("image")
        imageAdapter.write(writer, response.image)
        writer.endObject()
    }

    override fun read(reader: JsonReader): ImageResponse? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        var uniqueId: String? = null
        var image: Image? = null

        reader.beginObject()
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                continue
            }

            // Unknown names are consumed with skipValue so extra fields do not break parsing; a
            // repeated name keeps its last value.
            when (reader.nextName()) {
                "uniqueId" -> uniqueId = stringAdapter.read(reader)
                "image" -> image = imageAdapter.read(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Throws NullPointerException if uniqueId or image was absent or null in the JSON.
        return ImageResponse(uniqueId!!, image!!)
    }
}
