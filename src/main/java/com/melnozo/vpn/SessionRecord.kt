package com.melnozo.vpn

import org.json.JSONObject

/**
 * One connect/disconnect cycle's traffic. `end == 0` means it's still running.
 *
 * [rx]/[tx] are the locally counted bytes. [serverDown]/[serverUp] are -1 when
 * there are no server stats for the session; then [matched] is false.
 */
data class SessionRecord(
 val start: Long,
 val end: Long = 0,
 val lastUpdate: Long = start,
 val rx: Long = 0,
 val tx: Long = 0,
 val peakDown: Double = 0.0,
 val peakUp: Double = 0.0,
 val network: String = "",
 val place: String = "",
 /** Why the session ended. */
 val reason: String = "",
 /** Server-side byte counts for the same window; -1 when no server stats. */
 val serverDown: Long = -1,
 val serverUp: Long = -1,
 /** Reconnects within this session. */
 val reconnects: Int = 0
) {
 val open get() = end == 0L
 val total get() = rx + tx
 val matched get() = serverDown >= 0
 /**
  * Never adds the -1 placeholders together.
  */
 val serverOut get() = if (matched) serverDown + serverUp else -1

 /**
  * Clamped at zero so a clock that moved backwards never gives a negative duration; an open
  * session counts up to now.
  */
 fun durationMillis(now: Long) = ((if (open) now else end) - start).coerceAtLeast(0)
 fun averageRate(now: Long): Double {
 val secs = durationMillis(now) / 1000.0
 // At least one second is used as the divisor, so 2000 bytes over 500 ms gives 2000 B/s, not 4000.
 return total / secs.coerceAtLeast(1.0)
 }

 fun toJson() = JSONObject()
 .put("start", start).put("end", end).put("last", lastUpdate)
 .put("rx", rx).put("tx", tx).put("peakDown", peakDown).put("peakUp", peakUp)
 .put("network", network).put("place", place).put("reason", reason)
 .put("serverDown", serverDown).put("serverUp", serverUp).put("reconnects", reconnects)

 companion object {
 // Missing keys read as 0 or empty, except the server counts, which default to -1 so an unmatched
 // record stays unmatched.
 fun from(j: JSONObject) = SessionRecord(
 start = j.optLong("start"),
 end = j.optLong("end"),
 lastUpdate = j.optLong("last"),
 rx = j.optLong("rx"),
 tx = j.optLong("tx"),
 peakDown = j.optDouble("peakDown", 0.0),
 peakUp = j.optDouble("peakUp", 0.0),
 network = j.optString("network"),
 place = j.optString("place"),
 reason = j.optString("reason"),
 serverDown = j.optLong("serverDown", -1),
 serverUp = j.optLong("serverUp", -1),
 reconnects = j.optInt("reconnects")
 )
 }
}
