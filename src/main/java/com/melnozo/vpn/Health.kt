package com.melnozo.vpn

/**Tunnel health thresholds and pure decisions, which keeps every
 * threshold testable without a tunnel.
 */
object Health {
    /**A handshake older than this counts as stale. */
    const val STALE_HANDSHAKE_MS = 200_000L
    /**After this long up, a tunnel with no handshake at all is a problem. */
    const val FIRST_HANDSHAKE_MS = 45_000L
    const val FIRST_ANSWER_MS = 25_000L
    /**[problem] windows: don't read traffic counters before this much
     * up-time.
     */
    const val WINDOW_MS = 45_000L
    /**Egress in one window that, with nothing received, counts as
     * silent.
     */
    const val SILENT_TX_BYTES = 32_768L
    const val CHECK_FIRST_MS = 20_000L
    const val CHECK_EVERY_MS = 120_000L
    const val DEAD_CONFIRM_MS = 60_000L
    const val DEAD_CONFIRM_UNVALIDATED_MS = 300_000L
    const val DEAD_AFTER_MS = 180_000L
    const val REKEY_MS = 125_000L
    /**Retry delay: BASE << attempt, capped. */
    private const val BASE_BACKOFF_MS = 30_000L
    private const val MAX_BACKOFF_MS = 300_000L

    /**
     * Examples: attempt 0 gives 30 s, 2 gives 120 s, and 3 gives 240 s. From 4 up it is 480 s,
     * capped to 300 s. A negative attempt counts as 0, and the clamp keeps the shift small.
     */
    fun backoff(attempt: Int): Long = (BASE_BACKOFF_MS shl attempt.coerceIn(0, 4)).coerceAtMost(MAX_BACKOFF_MS)

    /**Whether WireGuard should have made a fresh handshake: always with a persistent keepalive,
     * otherwise once traffic went out after the last handshake was due for a rekey. An idle
     * tunnel without keepalive makes none, so its age proves nothing.
     */
    fun handshakeDue(keepalive: Int, handshakeMillis: Long, trafficAt: Long): Boolean =
        keepalive > 0 || trafficAt - handshakeMillis > REKEY_MS

    /**Describes what looks wrong with the tunnel, or null if nothing does. The handshake checks
     * only count while [handshakeDue] says a handshake should have happened.
     */
    fun problem(
        now: Long,
        upSince: Long,
        handshakeMillis: Long,
        txInWindow: Long,
        rxInWindow: Long,
        handshakeDue: Boolean = true,
    ): String? {
        val since = now - upSince
        // Zero means no handshake yet, so the stale and silent checks wait for the first one.
        if (handshakeMillis == 0L) {
            return if (handshakeDue && since > FIRST_HANDSHAKE_MS) "no handshake since the VPN came on" else null
        }
        // Minutes round down, so 250,000 ms reads "4 min".
        if (handshakeDue && now - handshakeMillis > STALE_HANDSHAKE_MS) return "no handshake for ${(now - handshakeMillis) / 60_000} min"
        if (since > WINDOW_MS && txInWindow >= SILENT_TX_BYTES && rxInWindow == 0L) {
            return "traffic goes out but nothing comes back"
        }
        return null
    }

    /**True when the server has not answered for [DEAD_AFTER_MS] although traffic went out after a
     * rekey fell due, which WireGuard answers with a handshake within seconds. Before the first
     * handshake, and after a wake, the session's start stands in for the last answer.
     */
    fun unanswered(now: Long, upSince: Long, handshakeMillis: Long, trafficAt: Long): Boolean {
        val last = maxOf(handshakeMillis, upSince)
        return trafficAt - last > REKEY_MS && now - last > DEAD_AFTER_MS
    }
}
