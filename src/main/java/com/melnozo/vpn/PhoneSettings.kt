package com.melnozo.vpn

import org.json.JSONObject

/**
 * Snapshot of phone-wide settings: the phone's own Private-DNS mode, data and battery saver,
 * whether another VPN is active, and the current network.
 */
data class PhoneSettings(
    val privateDns: String,
    val dataSaver: Boolean,
    val batterySaver: Boolean,
    val otherVpn: Boolean,
    val network: String,
) {
    /**
     * Keys must match those read back in from(); renaming one on either side silently resets that
     * field to its default.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("privateDns", privateDns)
        .put("dataSaver", dataSaver)
        .put("batterySaver", batterySaver)
        .put("otherVpn", otherVpn)
        .put("network", network)

    companion object {
        // Missing keys fall back rather than throw: privateDns to "off", the three flags to false.
        fun from(j: JSONObject): PhoneSettings = PhoneSettings(
            privateDns = j.optString("privateDns", "off"),
            dataSaver = j.optBoolean("dataSaver"),
            batterySaver = j.optBoolean("batterySaver"),
            otherVpn = j.optBoolean("otherVpn"),
            network = j.optString("network"),
        )
    }
}
