package com.melnozo.vpn

/** A published update, with the checksum to verify it against. */
data class UpdateOffer(
    val version: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val notes: String,
    val mandatory: Boolean,
)
