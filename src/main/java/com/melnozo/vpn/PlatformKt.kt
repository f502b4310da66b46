@file:JvmName("PlatformKt")

package com.melnozo.vpn

import org.json.JSONArray
import org.json.JSONObject

/**
 * A JSON null, a missing key and a blank string all give null.
 */
internal fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

/**
 * Every index is kept, so the list is as long as the array.
 */
internal fun JSONArray.strings(): List<String> =
    (0 until length()).map { optString(it) }
