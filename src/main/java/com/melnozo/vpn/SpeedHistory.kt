package com.melnozo.vpn

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

/** Keeps only the most recent [KEEP] tests; the rest are dropped. */
class SpeedHistory(context: Context) {
    companion object { const val KEEP = 20
 private const val KEY = "results" }

 private val prefs: SharedPreferences = context.getSharedPreferences("melnozo.speed", Context.MODE_PRIVATE)

 fun load(): List<SpeedResult> = try {
 val arr = JSONArray(prefs.getString(KEY, "[]"))
 // One unreadable entry discards the whole stored history, not just that entry.
 List(arr.length()) { SpeedResult.from(arr.getJSONObject(it)) }
 } catch (e: Throwable) { emptyList() }

 /** Prepend the newest and keep only the last [KEEP]. Returns the new list. */
 fun add(result: SpeedResult): List<SpeedResult> {
 // Newest first, so take(KEEP) drops the oldest; a 21st test pushes out the earliest.
 val updated = (listOf(result) + load()).take(KEEP)
 prefs.edit().putString(KEY, JSONArray(updated.map { it.toJson() }).toString()).apply()
 return updated
 }

 fun clear() { prefs.edit().remove(KEY).apply() }
}
