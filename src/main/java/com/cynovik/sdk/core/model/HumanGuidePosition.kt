/*
 * Holds a human guide's position, name, category and sharing flag.
 */
package com.cynovik.sdk.core.model

data class HumanGuidePosition(
    val userId: Int,
    val name: String,
    val subtitle: String?,
    val categoryId: Int,
    val latitude: Double,
    val longitude: Double,
    val isSharing: Boolean,
)
