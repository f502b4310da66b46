/*
 * Holds one session's start, optional end, last-seen time, place and down/up totals.
 */
package com.melnozo.vpn

data class ServerSession(
    val start: Long,
    val end: Long?,
    val lastSeen: Long,
    val place: String,
    val down: Long,
    val up: Long,
)
