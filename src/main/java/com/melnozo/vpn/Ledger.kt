/*
 * Persists a LedgerState as one JSON string under a single preferences key: load parses it back
 * and save rebuilds and overwrites it whole, trimming as it writes. Missing or unreadable data
 * loads as a default LedgerState, so callers need no first-run handling.
 */
package com.melnozo.vpn

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores the ledger as one JSON blob in a private SharedPreferences file,
 * keeping the last 3 sessions, 35 days of daily counters and the last 60 flags.
 */
class Ledger(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("melnozo.ledger", Context.MODE_PRIVATE)

    fun load(): LedgerState {
        // The inner return leaves early when nothing is stored yet, and a malformed string is
        // caught by runCatching; both cases yield the defaults.
        val root = runCatching { JSONObject(prefs.getString(KEY, null) ?: return LedgerState()) }
            .getOrNull() ?: return LedgerState()
        val sessions = root.optJSONArray("sessions")?.let { arr ->
            (0 until arr.length()).map { SessionRecord.from(arr.getJSONObject(it)) }
        } ?: emptyList()
        val days = root.optJSONObject("days")?.let { obj ->
            obj.keys().asSequence().associateWith { obj.optLong(it) }
        } ?: emptyMap()
        val limits = root.optJSONObject("limits")?.let {
            // Absent fields become 0 MB limits, an 80 percent warning and autoOff on.
            Limits(it.optInt("sessionMb"), it.optInt("dayMb"), it.optInt("warnPercent", 80), it.optBoolean("autoOff", true))
        } ?: Limits()
        val flags = root.optJSONArray("flags")?.let { arr ->
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        } ?: emptySet()
        return LedgerState(sessions, days, limits, flags)
    }

    fun save(state: LedgerState) {
        val keepSince = LocalDate.now().minusDays(35).toString()
        val days = JSONObject()
        // Keys are ISO yyyy-MM-dd strings, so plain string comparison follows date order and drops
        // days more than 35 days before today.
        state.days.filterKeys { it >= keepSince }.forEach { (k, v) -> days.put(k, v) }
        // Sessions keep the first three entries in list order, and flags keep the last 60 in the
        // set's iteration order.
        val root = JSONObject()
            .put("sessions", JSONArray(state.sessions.take(3).map { it.toJson() }))
            .put("days", days)
            .put("limits", JSONObject().put("sessionMb", state.limits.sessionMb).put("dayMb", state.limits.dayMb).put("warnPercent", state.limits.warnPercent).put("autoOff", state.limits.autoOff))
            .put("flags", JSONArray(state.flags.toList().takeLast(60)))
        prefs.edit().putString(KEY, root.toString()).apply()
    }

    private companion object { const val KEY = "ledger" }
}
