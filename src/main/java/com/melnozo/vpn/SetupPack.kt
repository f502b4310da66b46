package com.melnozo.vpn

/**
 * What the server hands a phone that is set up: the WireGuard [config], the device's app [key] for
 * later calls, and the device's [name] when the server gave one.
 */
data class SetupPack(
    val config: String,
    val key: String?,
    val name: String?,
)
