/*
 * One named leak check with its pass flag and detail text.
 */
package com.melnozo.vpn

data class LeakCheck(
    val name: String,
    val ok: Boolean,
    val detail: String,
)
