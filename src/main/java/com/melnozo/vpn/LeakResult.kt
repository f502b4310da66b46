/*
 * Groups leak checks with a timestamp that defaults to creation time in milliseconds.
 */
package com.melnozo.vpn

data class LeakResult(
    val checks: List<LeakCheck>,
    val at: Long = System.currentTimeMillis(),
) {
    /**
     * True only when every check passes; an empty list also yields true.
     */
    val ok: Boolean
        get() = checks.all { it.ok }
}
