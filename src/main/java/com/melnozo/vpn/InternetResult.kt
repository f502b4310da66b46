/*
 * Outcome of an internet check: pass flag, optional milliseconds, and detail text.
 */
package com.melnozo.vpn

data class InternetResult(
    val ok: Boolean,
    val ms: Int?,
    val detail: String,
)
