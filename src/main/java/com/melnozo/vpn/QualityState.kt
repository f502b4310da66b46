/*
 * Derives connection figures and a user-facing verdict from a window of probes, each with an
 * optional round-trip time, recomputing every value from the probe list on each read.
 */
package com.melnozo.vpn

import kotlin.math.abs

data class QualityState(
    val probes: List<Probe> = emptyList(),
    val running: Boolean = false,
) {
    /**
     * Drops lost probes, so the jitter below compares answers on either side of a gap as if
     * adjacent.
     */
    val answered: List<Double> get() = probes.mapNotNull { it.ms }

    /**
     * Lost probes count toward the total; 3 lost out of 30 gives 10.0, which already triggers the
     * loss verdict.
     */
    val lossPercent: Double
        get() = if (probes.isEmpty()) 0.0 else probes.count { it.ms == null } * 100.0 / probes.size

    /** Median of the answered samples. */
    val pingMs: Double?
        get() {
            val s = answered.sorted()
            // For an even count this takes the upper middle: [10, 20, 30, 40] gives s[2] = 30.
            return if (s.isEmpty()) null else s[s.size / 2]
        }

    /** Jitter = average difference between consecutive samples. */
    val jitterMs: Double?
        get() = if (answered.size < 2) null
                else answered.zipWithNext { a, b -> abs(a - b) }.average()

    val worstMs: Double? get() = answered.maxOrNull()

    val verdict: String get() {
        val ping = pingMs ?: return if (probes.isEmpty()) "Measuring…"
                                     else "No answer from the server: check your network."
        // Checks run in order, so loss outranks jitter and jitter outranks a long ping.
        return when {
            lossPercent >= 10.0 ->
                "Packets are being lost on your network. The VPN cannot fix a weak Wi-Fi or mobile signal: move closer to the router or switch network."
            (jitterMs ?: 0.0) > 40.0 ->
                "Your network's timing is unsteady (high jitter), which hurts calls and games. Usually the Wi-Fi or mobile signal, not the VPN."
            ping > 250 ->
                "The round trip is long. From Qatar to Amsterdam about 110–160 ms is normal through the VPN; above that your network is the bottleneck."
            else -> "Good connection: steady timing and no loss."
        }
    }
}
