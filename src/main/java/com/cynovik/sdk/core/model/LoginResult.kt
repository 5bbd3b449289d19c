/*
 * Holds a login outcome; userId and email may both be null.
 */
package com.cynovik.sdk.core.model

data class LoginResult(
    val userId: String?,
    val email: String?,
    val humanGuide: Boolean,
    val rememberMe: Boolean,
)
