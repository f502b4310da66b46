package com.melnozo.vpn

/**
 * One speed test as it runs. [progress] is the live figure of the current step (ping in ms, then
 * Mbps); [ping] and [jitter] are in ms and [down] and [up] in Mbps once measured. [busy] is true
 * while the test runs, and [error] says why it stopped.
 */
data class SpeedState(
    val status: String = "",
    val busy: Boolean = false,
    val viaVpn: Boolean = false,
    val progress: Double = 0.0,
    val ping: Double? = null,
    val jitter: Double? = null,
    val down: Double? = null,
    val up: Double? = null,
    val error: String? = null,
)
