package com.melnozo.vpn

/**The phone as it was before MelnoZo, taken with the VPN off: its settings
 * plus the internet-path result of that check.
 */
data class HealthSnapshot(
    val takenAt: Long,
    val settings: PhoneSettings,
    /**Internet-path check in ms at that time (null: no result). */
    val internetMs: Int?,
)
