package com.melnozo.vpn

/** One day of protection counts: blocked ads, blocked threats and lookups. */
data class ProtectionDay(val day: Long, val ads: Int, val threats: Int, val lookups: Int)
