package com.melnozo.vpn

import org.json.JSONArray
import org.json.JSONObject

/**
 * A JSON null, a missing key and a blank string all give null.
 */
internal fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

/**
 * A JSON null or a missing key gives null; a value that is no number reads as 0.
 */
internal fun JSONObject.optLongOrNull(name: String): Long? =
    if (isNull(name)) null else optLong(name)

/**
 * A JSON null or a missing key gives null; a value that is no number reads as NaN.
 */
internal fun JSONObject.optDoubleOrNull(name: String): Double? =
    if (isNull(name)) null else optDouble(name)

/**
 * Every index is kept, so the list is as long as the array.
 */
internal fun JSONArray.strings(): List<String> =
    (0 until length()).map { optString(it) }
