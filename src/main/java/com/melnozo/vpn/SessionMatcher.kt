/*
 * Attributes server-reported download and upload bytes to local session records by overlapping
 * time windows. Server times are read as seconds and scaled to milliseconds before comparison.
 * Sums build up across all server sessions before any record is copied, so one local record can
 * collect bytes from several server sessions.
 */
package com.melnozo.vpn

// Joins server-reported traffic onto local sessions by time overlap, splitting each server session
// across every local session it overlaps, weighted by their totals.

object SessionMatcher {
    /** Slack allowed before a local session's start and after its end. */
    private const val EARLY_MILLIS = 90_000L
    private const val LATE_MILLIS = 180_000L

    fun match(local: List<SessionRecord>, server: List<ServerSession>, now: Long): List<SessionRecord> {
        if (local.isEmpty() || server.isEmpty()) return local
        val rx = LongArray(local.size)
        val tx = LongArray(local.size)
        val hasData = BooleanArray(local.size)
        val place = arrayOfNulls<String>(local.size)

        for (session in server) {
            val begin = session.start * 1000
            // A missing or non-positive end falls back to lastSeen, then to the current time, so
            // unfinished server sessions still match.
            val finish = (session.end ?: session.lastSeen).let { if (it <= 0) now / 1000 else it } * 1000
            val hits = local.indices.filter { index ->
                val end = if (local[index].open) now else local[index].end
                // Example: a local session ending at 1,000,000 ms still matches a server session
                // beginning at 1,150,000 ms.
                begin <= end + LATE_MILLIS && finish >= local[index].start - EARLY_MILLIS
            }
            if (hits.isEmpty()) continue
            // Zero totals count as 1, so the divisor is never zero.
            val total = hits.sumOf { local[it].total.coerceAtLeast(1L).toDouble() }
            for (index in hits) {
                val weight = local[index].total.coerceAtLeast(1L).toDouble()
                // Truncating each share can leave the parts a few bytes short of the server total.
                rx[index] += (session.down * weight / total).toLong()
                tx[index] += (session.up * weight / total).toLong()
                hasData[index] = true
                if (place[index] == null && session.place.isNotBlank()) place[index] = session.place
            }
        }

        return local.mapIndexed { index, record ->
            if (!hasData[index]) record
            else record.copy(place = place[index] ?: record.place, serverDown = rx[index], serverUp = tx[index])
        }
    }
}
