/*
 * Holds one usage report: this device's sessions, daily and hourly traffic buckets, and the
 * server's monthly figures, all built in one pass from a JSONObject by the companion's from. Plain
 * Long fields read through optLong, so an absent key gives 0, while the allowance and price fall
 * back to 4000.0 and 0.01. planGiB tries serverPlanGiB, then serverAllowanceGiB, then 4000.0. The
 * days and hours arrays share the fromPoints helper.
 */
package com.melnozo.vpn

import org.json.JSONObject

// Usage analytics: this device's own traffic + the server's whole-server view.
data class UsageReport(
  val sessions: List<ServerSession>,
  val days: List<UsagePoint>,
  val hours: List<UsagePoint>,
  val monthBytes: Long,
  val quotaBytes: Long?,
  val adminQuotaBytes: Long?,
  val appQuotaBytes: Long?,
  val monthStart: Long,
  val monthEnd: Long,
  val allowanceGiB: Double,
  val pricePerGiB: Double,
  val serverMonthOut: Long?,         // server outbound this month (null when absent)
  val serverPercent: Double?,
  val serverMonthIn: Long?,          // server inbound this month
  val serverVpnOut: Long?,
  val planGiB: Double,               // defaults to allowanceGiB when not sent
  val prorated: Boolean,
  val projectedOut: Long?,
  val projectedPercent: Double?,
  val extraCost: Double?,
  val projectedCost: Double?,
) {
  companion object {
    /**
     * Turns the array under key into UsagePoints in array order, so {"at":5,"down":10} becomes
     * UsagePoint(5, 10, 0) with total 10, because each absent field reads as 0.
     */
    private fun fromPoints(obj: JSONObject, key: String): List<UsagePoint> {
      // A missing key or a non-array value under it gives an empty list rather than an error.
      val arr = obj.optJSONArray(key) ?: return emptyList()
      // getJSONObject throws a JSONException when an element is not an object, so one such entry
      // fails the whole parse instead of being skipped.
      return (0 until arr.length()).map { arr.getJSONObject(it) }
        .map { UsagePoint(it.optLong("at"), it.optLong("down"), it.optLong("up")) }
    }
    // Parses a usage report; missing arrays become empty lists, missing optional values null.
    fun from(j: JSONObject) = UsageReport(
      sessions = (j.optJSONArray("sessions")?.let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }
          .map { ServerSession(it.optLong("start"), it.optLongOrNull("end"), it.optLong("lastSeen"), it.optString("place"), it.optLong("down"), it.optLong("up")) }
      } ?: emptyList()),
      days = fromPoints(j, "days"),
      hours = fromPoints(j, "hours"),
      monthBytes = j.optLong("monthBytes"),
      quotaBytes = j.optLongOrNull("quotaBytes"),
      adminQuotaBytes = j.optLongOrNull("adminQuotaBytes"),
      appQuotaBytes = j.optLongOrNull("appQuotaBytes"),
      monthStart = j.optLong("monthStart"),
      monthEnd = j.optLong("monthEnd"),
      allowanceGiB = j.optDouble("serverAllowanceGiB", 4000.0),
      pricePerGiB = j.optDouble("serverPricePerGiB", 0.01),
      serverMonthOut = j.optLongOrNull("serverMonthOut"),
      serverPercent = j.optDoubleOrNull("serverPercent"),
      serverMonthIn = j.optLongOrNull("serverMonthIn"),
      serverVpnOut = j.optLongOrNull("serverVpnOut"),
      planGiB = j.optDouble("serverPlanGiB", j.optDouble("serverAllowanceGiB", 4000.0)),
      prorated = j.optBoolean("serverProrated", false),
      projectedOut = j.optLongOrNull("serverProjectedOut"),
      projectedPercent = j.optDoubleOrNull("serverProjectedPercent"),
      extraCost = j.optDoubleOrNull("serverExtraCost"),
      projectedCost = j.optDoubleOrNull("serverProjectedCost"),
    )
  }
}
