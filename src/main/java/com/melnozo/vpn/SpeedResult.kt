package com.melnozo.vpn

import org.json.JSONObject

/** A finished speed test, as SpeedHistory keeps it: when, Mbps down and up, ping and jitter in ms. */
data class SpeedResult(
    val at: Long,
    val down: Double,
    val up: Double,
    val ping: Double,
    val jitter: Double,
    val viaVpn: Boolean,
) {
    /** Keys must match those read back in [from]. */
    fun toJson(): JSONObject = JSONObject()
        .put("at", at).put("down", down).put("up", up)
        .put("ping", ping).put("jitter", jitter).put("viaVpn", viaVpn)

    companion object {
        fun from(j: JSONObject): SpeedResult = SpeedResult(
            at = j.optLong("at"),
            down = j.optDouble("down", 0.0),
            up = j.optDouble("up", 0.0),
            ping = j.optDouble("ping", 0.0),
            jitter = j.optDouble("jitter", 0.0),
            viaVpn = j.optBoolean("viaVpn"),
        )
    }
}
