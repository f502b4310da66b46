/*
 * Holds one site's request count, last-seen time, and block or failure state.
 */
package com.melnozo.vpn

data class Site(val name: String, val count: Int, val lastSeen: Long, val blocked: Boolean,
 val blockedBy: String?, val failed: Boolean)
