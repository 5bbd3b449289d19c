/*
 * Gson factory that supplies the hand-written adapters for Polygon, ImageResponse and Image,
 * matching any type assignable to them. For every other type it returns null, so Gson tries its
 * remaining factories.
 */
package com.kontakt.sdk.android.cloud.adapter

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.kontakt.sdk.android.common.model.Image
import com.kontakt.sdk.android.common.model.ImageResponse
import com.kontakt.sdk.android.common.model.Polygon

internal class PortalBeamPojosFactoryProvider : TypeAdapterFactory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        // Each call builds a new adapter bound to the requesting Gson, which caches the result per
        // type.
        return when {
            Polygon::class.java.isAssignableFrom(type.rawType) -> PolygonTypeAdapter(gson)
            ImageResponse::class.java.isAssignableFrom(type.rawType) -> ImageResponseTypeAdapter(gson)
            Image::class.java.isAssignableFrom(type.rawType) -> ImageTypeAdapter(gson)
            else -> null
        } as TypeAdapter<T>?
    }
}
