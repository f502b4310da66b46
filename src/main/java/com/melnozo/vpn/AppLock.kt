package com.melnozo.vpn

/**App lock policy: which surfaces need unlocking at the current level, plus
 * the grace window after a successful unlock so one happy check doesn't
 * re-prompt on every tap.
 */
class AppLock(
    private val level: () -> Int,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private var unlockedUntil = 0L

    fun needsAuth(kind: Guarded): Boolean {
        // An unexpired grace window skips every kind, LockSettings included.
        if (clock() < unlockedUntil) return false
        return when (kind) {
            Guarded.LockSettings -> true
            Guarded.Settings -> level() >= 1
            Guarded.VpnOff -> level() >= 2
        }
    }

    fun unlocked() { unlockedUntil = clock() + GRACE_MILLIS }
    // Zeroing the deadline makes the next check prompt again.
    fun lock() { unlockedUntil = 0 }

    companion object { const val GRACE_MILLIS = 60_000L }
}
