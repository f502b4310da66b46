package com.melnozo.vpn

/**
 * Health checklist with the time it was last checked. [restored] flags that the
 * restore steps (VPN off, Save Data off) have run.
 */
data class HealthState(
    val running: Boolean = false,
    val checks: List<HealthCheck> = emptyList(),
    val checkedAt: Long = 0L,
    val snapshot: HealthSnapshot? = null,
    val restored: Boolean = false,
)
