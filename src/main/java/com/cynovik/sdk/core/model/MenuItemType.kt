/*
 * Lists the menu entry kinds; MenuItem maps unrecognized type strings to UNKNOWN.
 */
package com.cynovik.sdk.core.model

enum class MenuItemType {
    URL, BLOG, SERVICES, GUIDES,
    MAP, REDEEM, RATE_APP, SCOREBOARD, DELETE_CONTENT, LOGOUT, UNKNOWN
}
