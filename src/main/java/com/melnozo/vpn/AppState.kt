/*
 * Turns one JSON state response from the server into a snapshot of connection, blocking, pause,
 * Save Data and usage-quota settings. The companion's from reads every key with a fallback, so a
 * missing key never throws. Absent booleans become false, except protectionAvailable, which
 * becomes true. An absent saveDataMbps becomes 8. The derived anyPause folds the three pause flags
 * into one check.
 */
package com.melnozo.vpn

import org.json.JSONObject

/** The fields of a server state response the app acts on. */
data class AppState(
    val ok: Boolean,
    val message: String,
    val name: String?,
    val connected: Boolean,
    val city: String?,
    val country: String?,
    val blockAds: Boolean,
    val blockThreats: Boolean,
    /** Whether content blocking is available; defaults to true when absent. */
    val protectionAvailable: Boolean,
    val paused: Boolean,
    val quotaPaused: Boolean,
    val schedulePaused: Boolean,
    /** Whether Save Data mode is on. */
    val saveData: Boolean,
    /** The Save Data speed cap in Mbps. */
    val saveDataMbps: Int,
    /** Epoch ms Save Data auto-clears at — 0 ⇒ not set. */
    val saveDataUntil: Long = 0L,
    val monthBytes: Long,
    /** Effective quota — null when not given. */
    val quotaBytes: Long?,
    /** Admin-set quota — null when not given. */
    val adminQuotaBytes: Long?,
    /** App-local quota — null when not given. */
    val appQuotaBytes: Long?,
    /** Speed cap (Mbps) — null when not given. */
    val limitMbps: Int?,
    val group: String?,
    val blocked: List<String>,
    val schedule: String?,
) {
    /** True while any pause — manual, quota, or schedule — is in force. */
    val anyPause: Boolean get() = paused || quotaPaused || schedulePaused

    companion object {
        /**
         * The exit city and country come from a nested exit object; optJSONObject yields null when
         * that object is absent, so both fields are then null.
         */
        fun from(j: JSONObject): AppState {
            val exit = j.optJSONObject("exit")
            // limitMbps checks isNull first because optInt alone would turn an absent or JSON-null
            // cap into 0, while isNull is true for both and gives null. saveDataUntil and
            // monthBytes fall back to 0 through optLong, and a missing blocked array gives an
            // empty list.
            return AppState(
                ok = j.optBoolean("ok"),
                message = j.optString("message"),
                name = j.optStringOrNull("name"),
                connected = j.optBoolean("connected"),
                city = exit?.optStringOrNull("city"),
                country = exit?.optStringOrNull("country"),
                blockAds = j.optBoolean("blockAds"),
                blockThreats = j.optBoolean("blockThreats"),
                protectionAvailable = j.optBoolean("protectionAvailable", true),
                paused = j.optBoolean("paused"),
                quotaPaused = j.optBoolean("quotaPaused"),
                schedulePaused = j.optBoolean("schedulePaused"),
                saveData = j.optBoolean("saveData"),
                saveDataMbps = j.optInt("saveDataMbps", 8),
                saveDataUntil = j.optLong("saveDataUntil"),
                monthBytes = j.optLong("monthBytes"),
                quotaBytes = j.optLongOrNull("quotaBytes"),
                adminQuotaBytes = j.optLongOrNull("adminQuotaBytes"),
                appQuotaBytes = j.optLongOrNull("appQuotaBytes"),
                limitMbps = if (j.isNull("limitMbps")) null else j.optInt("limitMbps"),
                group = j.optStringOrNull("group"),
                blocked = j.optJSONArray("blocked")?.strings() ?: emptyList(),
                schedule = j.optStringOrNull("schedule"),
            )
        }
    }
}
