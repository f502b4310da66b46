package com.melnozo.vpn

/**One health-check row; [fix], when set, offers a shortcut into the
 * responsible system surface.
 */
data class HealthCheck(
    val title: String,
    val detail: String,
    val level: HealthLevel,
    /** Offer the user a shortcut into the responsible system surface. */
    val fix: HealthFix? = null,
)
