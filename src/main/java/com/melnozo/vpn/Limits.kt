package com.melnozo.vpn

/**
 * The phone's own data limits. A limit of 0 MB is off; [warnPercent] is the share of a limit at
 * which one warning is posted, and [autoOff] switches the VPN off at the limit instead of only
 * telling. The defaults are those Ledger.load falls back to.
 */
data class Limits(
    val sessionMb: Int = 0,
    val dayMb: Int = 0,
    val warnPercent: Int = 80,
    val autoOff: Boolean = true,
)
