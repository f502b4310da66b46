package com.melnozo.vpn

/**
 * Notices that the phone slept: the Recorder's loop passes about every second, so a much longer
 * gap between two passes means the loop was frozen. After such a gap the tunnel needs a moment
 * for a fresh handshake, so [settling] stays true for [SETTLE_MS].
 */
class SleepWatch(private val clock: () -> Long) {
    private var last = 0L
    private var settleUntil = 0L

    /** True for a short while after a sleep was noticed. */
    val settling: Boolean get() = clock() < settleUntil

    /**
     * Called once per pass. Returns the length of the gap in milliseconds when it was a sleep,
     * otherwise 0; the first pass and a clock set backwards also give 0.
     */
    fun pass(): Long {
        val now = clock()
        val gap = if (last == 0L) 0L else now - last
        last = now
        if (gap <= GAP_MS) return 0L
        settleUntil = now + SETTLE_MS
        return gap
    }

    companion object {
        /** A gap longer than this between passes counts as a sleep. */
        const val GAP_MS = 10_000L
        /** How long the checks wait for a fresh handshake after a sleep. */
        const val SETTLE_MS = 15_000L
    }
}
