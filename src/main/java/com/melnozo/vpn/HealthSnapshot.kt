package com.melnozo.vpn

/**One collected health reading: phone settings plus the internet-path
 * result of the last check.
 */
data class HealthSnapshot(
    val takenAt: Long,
    val settings: PhoneSettings,
    /**Last internet-path check in ms (null: no result). */
    val internetMs: Int?,
)
