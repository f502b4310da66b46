package com.melnozo.vpn

import java.time.LocalDate

/**
 * What the Recorder has counted on this phone: the newest sessions first, byte totals per ISO
 * date, the local limits, and the "only once" flags.
 */
data class LedgerState(
    val sessions: List<SessionRecord> = emptyList(),
    val days: Map<String, Long> = emptyMap(),
    val limits: Limits = Limits(),
    val flags: Set<String> = emptySet(),
) {
    /** The open session, which is always the head of [sessions], or null when none is open. */
    val current: SessionRecord? get() = sessions.firstOrNull()?.takeIf { it.open }

    /** Bytes counted today, under the same date key the Recorder writes. */
    val today: Long get() = days[LocalDate.now().toString()] ?: 0L
}
