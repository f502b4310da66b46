package com.melnozo.vpn

/**
 * The tunnel right now: whether it is [active], its byte counters, the speeds of the last pass in
 * bytes per second, the last handshake (epoch ms, 0 for none) and the last minute of speeds for
 * the graph. The default is the idle state shown while the tunnel is down.
 */
data class LiveStats(
    val active: Boolean = false,
    val rx: Long = 0L,
    val tx: Long = 0L,
    val down: Double = 0.0,
    val up: Double = 0.0,
    val handshake: Long = 0L,
    val downs: List<Float> = emptyList(),
    val ups: List<Float> = emptyList(),
)
