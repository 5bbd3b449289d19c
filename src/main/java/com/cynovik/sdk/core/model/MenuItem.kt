/*
 * Models one menu entry built from JSON: the secondary constructor sends each key through the
 * companion's private parsers, and getTitle picks a title by locale, falling back to LfyMaster's
 * default locale.
 */
package com.cynovik.sdk.core.model

import android.net.Uri
import com.cynovik.sdk.core.LfyMaster
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * Values passed here are kept as given; clamping and type mapping happen only in the JSON
 * constructor.
 */
data class MenuItem(
    val id: Int,
    val menuType: MenuItemType,
    val titles: Map<String, String>,
    val icon: Uri?,
    val blogId: Int?,
    val url: String?,
    var menuSize: Float = 1f, // 0..1f fraction
    val categories: Array<Int?>? = null,
) {
    /**
     * Missing keys take org.json defaults: 0 for id and blog_id, and an empty string for url;
     * menu_size defaults to 1.0 and is clamped, so 1.7 becomes 1 and -0.2 becomes 0.
     */
    constructor(obj: JSONObject) :
        this(
            obj.optInt("id"),
            parseMenuType(obj.optString("menu_type")),
            parseTitles(obj.optJSONObject("title") ?: JSONObject()),
            parseIcon(obj.optString("icon")),
            obj.optInt("blog_id"),
            obj.optString("url"),
            obj.optDouble("menu_size", 1.0).toFloat().clampSize(),
            parseCategories(obj.optJSONArray("categories")),
        )

    fun getTitle(locale: String): String {
        // Falls back from the requested locale to the default locale, then "en", then any title;
        // empty when there is no title.
        return titles[locale] ?: titles[LfyMaster.getInstance().defaultLocale] ?: titles["en"]
            ?: titles.values.firstOrNull().orEmpty()
    }

    companion object {
        private fun Float.clampSize(): Float {
            return max(0f, min(1f, this))
        }

        /**
         * Wraps the raw string in a base64 PNG data URI without decoding it; only a null input
         * gives null.
         */
        private fun parseIcon(iconStr: String?): Uri? {
            iconStr ?: return null
            return Uri.parse("data:image/png;base64,$iconStr")
        }

        /**
         * Copies every key; a value that is not a JSON string makes the cast throw
         * ClassCastException.
         */
        private fun parseTitles(titles: JSONObject): Map<String, String> {
            val toRet = mutableMapOf<String, String>()

            titles.keys().forEach {
                toRet[it] = titles[it] as String
            }

            return toRet
        }

        private fun parseMenuType(mtStr: String?): MenuItemType {
            // Only these exact strings match, and TYPE_REDEEM_CODE maps to REDEEM; any other or
            // empty string gives UNKNOWN.
            return when (mtStr) {
                "TYPE_MAP" -> MenuItemType.MAP
                "TYPE_SCOREBOARD" -> MenuItemType.SCOREBOARD
                "TYPE_BLOG" -> MenuItemType.BLOG
                "TYPE_SERVICES" -> MenuItemType.SERVICES
                "TYPE_GUIDES" -> MenuItemType.GUIDES
                "TYPE_LOGOUT" -> MenuItemType.LOGOUT
                "TYPE_REDEEM_CODE" -> MenuItemType.REDEEM
                "TYPE_RATE_APP" -> MenuItemType.RATE_APP
                "TYPE_DELETE_CONTENT" -> MenuItemType.DELETE_CONTENT
                "TYPE_URL" -> MenuItemType.URL
                else -> MenuItemType.UNKNOWN
            }
        }

        /**
         * A missing array gives null; an entry that cannot be read as an integer becomes 0, so [3,
         * "x"] yields [3, 0].
         */
        private fun parseCategories(array: JSONArray?): Array<Int?>? {
            array ?: return null

            val list = arrayListOf<Int?>()
            for (i in 0 until array.length()) {
                list.add(array.optInt(i, 0))
            }
            return list.toTypedArray()
        }
    }
}
