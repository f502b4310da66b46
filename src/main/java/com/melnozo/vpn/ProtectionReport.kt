package com.melnozo.vpn

/** Per-day counts plus this week's totals, with the previous week's ads and threats for comparison. */
data class ProtectionReport(
    val days: List<ProtectionDay>,
    val weekAds: Int,
    val weekThreats: Int,
    val weekLookups: Int,
    val previousWeekAds: Int,
    val previousWeekThreats: Int,
)
