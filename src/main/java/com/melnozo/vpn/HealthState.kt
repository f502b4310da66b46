package com.melnozo.vpn

/**
 * Health checklist with the time it was last checked. [restored] flags a state
 * that was restored rather than freshly checked.
 */
data class HealthState(
    val running: Boolean = false,
    val checks: List<HealthCheck> = emptyList(),
    val checkedAt: Long = 0L,
    val snapshot: HealthSnapshot? = null,
    val restored: Boolean = false,
)
