/*
 * Reads what can make a phone's internet slow or stop around a VPN: another VPN, Private DNS,
 * data saver, battery saver, the server's Save Data and Android's Always-on, plus a timed request
 * to the internet. A snapshot taken with the VPN off keeps the phone as it was before MelnoZo, and
 * the checks compare against it. System queries run inside runCatching, so a thrown error reads
 * as "not set". PhoneHealth.kt draws the results.
 */
package com.melnozo.vpn

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The phone's own settings and connection, checked against a snapshot from before the VPN. */
object PhoneHealth {
    /**
     * Android's own connectivity check, which answers 204 with no body. It stands outside the VPN's
     * server, so it tests the internet rather than the server.
     */
    const val INTERNET_URL = "https://connectivitycheck.gstatic.com/generate_204"

    private const val PREFS = "melnozo.health"
    private const val KEY = "snapshot"

    /** The saved snapshot, or null when none was taken yet or it cannot be read. */
    fun snapshot(context: Context): HealthSnapshot? {
        val text = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return null
        return runCatching {
            val j = JSONObject(text)
            HealthSnapshot(
                takenAt = j.getLong("takenAt"),
                settings = PhoneSettings.from(j.getJSONObject("settings")),
                internetMs = if (j.isNull("internetMs")) null else j.getInt("internetMs"),
            )
        }.getOrNull()
    }

    /** Keeps [snap] as the phone before MelnoZo; snapshot() reads it back. */
    fun saveSnapshot(context: Context, snap: HealthSnapshot) {
        val j = JSONObject()
            .put("takenAt", snap.takenAt)
            .put("settings", snap.settings.toJson())
            .put("internetMs", snap.internetMs ?: JSONObject.NULL)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, j.toString()).apply()
    }

    /**
     * The phone's settings now. With the VPN up, a VPN network is this app's own, so another VPN
     * can only be seen while it is off.
     */
    fun read(context: Context, vpnUp: Boolean): PhoneSettings {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = runCatching { cm?.allNetworks?.mapNotNull { cm.getNetworkCapabilities(it) } }
            .getOrNull().orEmpty()
        // A strict server name wins; otherwise the mode as Android stores it ("off", "opportunistic").
        val privateDns = Safety.strictPrivateDns(context)
            ?: runCatching { Settings.Global.getString(context.contentResolver, "private_dns_mode") }.getOrNull()
            ?: "off"
        val dataSaver = runCatching {
            cm?.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
        }.getOrDefault(false)
        val batterySaver = runCatching {
            context.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
        }.getOrDefault(false)
        val otherVpn = !vpnUp && caps.any { it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
        // The same order as the session record: Wi-Fi, then mobile data, then Ethernet.
        val outside = caps.filter { !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
        val network = when {
            outside.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) } -> "Wi-Fi"
            outside.any { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) } -> "Mobile data"
            outside.any { it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) } -> "Ethernet"
            else -> ""
        }
        return PhoneSettings(privateDns, dataSaver, batterySaver, otherVpn, network)
    }

    /**
     * One request to [INTERNET_URL] along the phone's normal route (through the VPN while it is
     * up). Only a 204 counts; ms is the round trip, or null when there was no answer.
     */
    suspend fun internet(): InternetResult = withContext(Dispatchers.IO) {
        val t0 = System.nanoTime()
        try {
            val c = URL(INTERNET_URL).openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 5_000; c.readTimeout = 5_000; c.useCaches = false
                c.instanceFollowRedirects = false
                val code = c.responseCode
                val ms = ((System.nanoTime() - t0) / 1_000_000).toInt()
                if (code == 204) InternetResult(true, ms, "Works: answered in $ms ms.")
                // Anything else is usually a Wi-Fi sign-in page or a filter in the way.
                else InternetResult(false, ms, "A test page answered $code instead of 204: a sign-in page or a filter is in the way.")
            } finally {
                c.disconnect()
            }
        } catch (e: Exception) {
            InternetResult(false, null, "No answer from the internet (${e.javaClass.simpleName}).")
        }
    }

    /**
     * The rows of the health card, in a fixed order: Internet, another VPN, Private DNS, data saver,
     * battery saver, Save Data, Always-on. Where [snap] knows the phone before MelnoZo, a row says
     * what changed since.
     */
    fun checks(
        settings: PhoneSettings,
        snap: HealthSnapshot?,
        net: InternetResult,
        vpnUp: Boolean,
        server: AppState?,
        alwaysOnSeen: Boolean,
        lockdown: Safety.Lockdown,
    ): List<HealthCheck> {
        val before = snap?.settings
        val out = mutableListOf<HealthCheck>()

        // The title "Internet" is how RestoreDialog finds this row.
        val route = if (vpnUp) "through the VPN" else "without the VPN"
        val was = snap?.internetMs?.let { " Before MelnoZo: $it ms." }.orEmpty()
        out += if (net.ok) HealthCheck("Internet", "${net.detail} ($route)$was", HealthLevel.Good)
        else HealthCheck("Internet", "${net.detail} ($route)$was", HealthLevel.Bad)

        out += if (settings.otherVpn) HealthCheck(
            "Another VPN", "Another VPN app is on. Two VPNs cannot run at once: switch the other one off.",
            HealthLevel.Bad, HealthFix.VpnSettings,
        ) else HealthCheck(
            "Another VPN", if (vpnUp) "Only MelnoZo's VPN is on." else "No other VPN is on.", HealthLevel.Good,
        )

        out += when (settings.privateDns) {
            "off", "opportunistic" -> HealthCheck(
                "Private DNS",
                (if (settings.privateDns == "off") "Off." else "Automatic.") + changed(before?.privateDns, settings.privateDns, ::dnsText),
                HealthLevel.Good,
            )
            else -> HealthCheck(
                "Private DNS",
                "Set to ${dnsText(settings.privateDns)}. With the VPN on no app can look anything up: set it to Automatic." +
                    changed(before?.privateDns, settings.privateDns, ::dnsText),
                HealthLevel.Bad, HealthFix.PrivateDns,
            )
        }

        out += if (settings.dataSaver) HealthCheck(
            "Data saver",
            "On. Android holds back apps in the background, which can slow them through the VPN." +
                changed(before?.dataSaver, true, ::onOff),
            HealthLevel.Warn, HealthFix.DataSaver,
        ) else HealthCheck("Data saver", "Off." + changed(before?.dataSaver, false, ::onOff), HealthLevel.Good)

        out += if (settings.batterySaver) HealthCheck(
            "Battery saver",
            "On. Android may pause the VPN while the screen is off." + changed(before?.batterySaver, true, ::onOff),
            HealthLevel.Warn, HealthFix.BatterySaver,
        ) else HealthCheck("Battery saver", "Off." + changed(before?.batterySaver, false, ::onOff), HealthLevel.Good)

        out += when {
            server == null -> HealthCheck("Save Data", "Not known: the server has not answered yet.", HealthLevel.Info)
            server.saveData -> HealthCheck(
                "Save Data", "On: the server holds this phone to ${server.saveDataMbps} Mbps.",
                HealthLevel.Warn, HealthFix.SaveDataOff,
            )
            else -> HealthCheck("Save Data", "Off: full speed.", HealthLevel.Good)
        }

        out += when (lockdown) {
            Safety.Lockdown.On -> HealthCheck(
                "Always-on VPN", Safety.lockdownAdvice(lockdown), HealthLevel.Bad, HealthFix.VpnSettings,
            )
            Safety.Lockdown.Maybe -> HealthCheck(
                "Always-on VPN", Safety.lockdownAdvice(lockdown), HealthLevel.Warn, HealthFix.VpnSettings,
            )
            Safety.Lockdown.Off -> if (alwaysOnSeen) HealthCheck(
                "Always-on VPN", "Always-on was set for MelnoZo, without blocking the phone when the VPN is off.",
                HealthLevel.Info, HealthFix.VpnSettings,
            ) else HealthCheck("Always-on VPN", "Off.", HealthLevel.Good)
        }
        return out
    }

    /** One paragraph for the diagnostics report: the settings now, and the snapshot's. */
    fun summary(settings: PhoneSettings, snap: HealthSnapshot?): String = buildString {
        append("Phone: ${line(settings)}")
        if (snap == null) {
            append("\nSnapshot: none")
        } else {
            append("\nSnapshot ${whenText(snap.takenAt)}: ${line(snap.settings)}")
            append(" internet=${snap.internetMs?.let { "$it ms" } ?: "no answer"}")
        }
    }

    /** Where the person changes [fix] on the phone, in words. */
    fun where(fix: HealthFix): String = when (fix) {
        HealthFix.VpnSettings -> "Settings › Network & internet › VPN."
        HealthFix.PrivateDns -> "Settings › Network & internet › Private DNS: choose Automatic."
        HealthFix.DataSaver -> "Settings › Network & internet › Data saver."
        HealthFix.BatterySaver -> "Settings › Battery › Battery saver."
        HealthFix.SaveDataOff -> "MelnoZo switches Save Data off itself."
        HealthFix.NetworkReset -> "Settings › System › Reset options › Reset Wi-Fi, mobile & Bluetooth. " +
            "It forgets saved Wi-Fi networks, so keep their passwords at hand."
    }

    /**
     * Opens the system screen for [fix], trying the closest one first; nothing happens when none
     * opens. SaveDataOff has no screen: the app switches it off itself (HomeModel.fixInApp).
     */
    fun open(context: Context, fix: HealthFix) {
        if (fix == HealthFix.SaveDataOff) return
        // Each list ends with the main settings screen, so something always opens.
        val tries = when (fix) {
            HealthFix.VpnSettings -> listOf(Intent(Settings.ACTION_VPN_SETTINGS))
            HealthFix.PrivateDns -> listOf(
                Intent("android.settings.PRIVATE_DNS_SETTINGS"),
                Intent(Settings.ACTION_WIRELESS_SETTINGS),
            )
            HealthFix.DataSaver -> listOf(
                Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                    Uri.parse("package:${context.packageName}")),
                Intent(Settings.ACTION_DATA_USAGE_SETTINGS),
            )
            HealthFix.BatterySaver -> listOf(Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS))
            HealthFix.SaveDataOff -> emptyList()
            HealthFix.NetworkReset -> listOf(Intent("android.settings.NETWORK_RESET_SETTINGS"))
        } + Intent(Settings.ACTION_SETTINGS)
        for (t in tries) {
            try {
                context.startActivity(t.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return
            } catch (e: ActivityNotFoundException) {
            } catch (e: SecurityException) {
                // This screen refuses outside apps; the next one is tried instead.
            }
        }
    }

    private fun line(s: PhoneSettings) =
        "privateDns=${s.privateDns} dataSaver=${s.dataSaver} batterySaver=${s.batterySaver} " +
            "otherVpn=${s.otherVpn} network=${s.network.ifEmpty { "none" }}"

    private fun dnsText(mode: String) = when (mode) {
        "off" -> "Off"
        "opportunistic" -> "Automatic"
        else -> mode
    }

    private fun onOff(on: Boolean) = if (on) "on" else "off"

    /** " Before MelnoZo it was X." when the snapshot differs from now, otherwise nothing. */
    private fun <T> changed(before: T?, now: T, text: (T) -> String): String =
        if (before == null || before == now) "" else " Before MelnoZo it was ${text(before)}."
}
