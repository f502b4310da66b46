/*
 * Reads Android connectivity state and the app's stored settings to judge whether switching the
 * VPN off would leave the phone without internet, and builds the texts shown to the user about it.
 * lockdown feeds the live BLOCKED check and the store's recorded lockdown and always-on values
 * into lockdownFrom, and switchOff uses that result to choose a notice after turning the VPN off.
 * strictPrivateDns pairs with privateDnsMessage, and underlyingOnline reports internet outside the
 * VPN. System queries run inside runCatching, so a thrown error reads as null or false.
 */
package com.melnozo.vpn

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.provider.Settings
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Local checks of the phone's network state and the notices posted when the VPN is switched off.
object Safety {
    // Hosts that trustedLink accepts.
    val TRUSTED_HOSTS = setOf("api.vantor.example")

    // True only for https links whose host is one of TRUSTED_HOSTS.
    fun trustedLink(text: String?): Boolean {
        val u = runCatching { URI(text?.trim().orEmpty()) }.getOrNull() ?: return false
        if (!u.scheme.equals("https", true)) return false
        // An opaque URI such as "https:foo" has a null host, and null is never in the set.
        return u.host?.lowercase() in TRUSTED_HOSTS
    }

    // The Private DNS server name of the first internet network that has one.
    // Android 9+ only; null when none is set or it cannot be read.
    fun strictPrivateDns(context: Context): String? {
        // LinkProperties.getPrivateDnsServerName exists only from API 28, so older releases always
        // give null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        return runCatching {
            // Networks without internet, or with no server name, are skipped rather than ending
            // the search, so the result comes from the first match in allNetworks order.
            cm.allNetworks.firstNotNullOfOrNull {
                val caps = cm.getNetworkCapabilities(it)
                if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return@firstNotNullOfOrNull null
                }
                cm.getLinkProperties(it)?.privateDnsServerName
            }
        }.getOrNull()
    }

    // Tells the user to set Private DNS to Automatic before switching the VPN on.
    fun privateDnsMessage(host: String): String =
        "Private DNS is set to $host. The VPN blocks encrypted DNS to outside servers, so with " +
            "the VPN on no app could look anything up. Set Private DNS to Automatic " +
            "(Settings › Connections › More connection settings › Private DNS), " +
            "then switch the VPN on."

    /**
     * Three levels let callers tell a confirmed block apart from an always-on setting that may or
     * may not block.
     */
    enum class Lockdown { Off, Maybe, On }

    // A seen block or a known lockdown setting decides; always-on alone, or
    // always-on once seen, only gives Maybe.
    fun lockdownFrom(
        blockedSeen: Boolean,
        lockdown: Boolean?,
        alwaysOn: Boolean?,
        alwaysOnSeen: Boolean,
    ): Lockdown = when {
        // Order decides: (blockedSeen=true, lockdown=false) gives On; (false, false,
        // alwaysOn=true, true) gives Off, because a known false outranks always-on; (false, null,
        // true, false) gives Maybe.
        blockedSeen || lockdown == true -> Lockdown.On
        lockdown == false -> Lockdown.Off
        alwaysOn == true || alwaysOnSeen -> Lockdown.Maybe
        else -> Lockdown.Off
    }

    // Is the active network reported as BLOCKED? False also means unknown.
    fun lockdownBlocking(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return runCatching {
            // No active network gives false, so unknown is treated the same as not blocked.
            cm.activeNetworkInfo?.detailedState == NetworkInfo.DetailedState.BLOCKED
        }.getOrDefault(false)
    }

    // Lockdown state from the live network and what the store has recorded.
    fun lockdown(context: Context): Lockdown {
        // The application context must be MelnoZoApp, and this cast is outside any runCatching.
        val app = context.applicationContext as MelnoZoApp
        // Any positive alwaysOnSeenAt counts as seen, and zero means never.
        return lockdownFrom(
            blockedSeen = lockdownBlocking(context),
            lockdown = app.store.androidLockdown,
            alwaysOn = app.store.androidAlwaysOn,
            alwaysOnSeen = app.store.alwaysOnSeenAt > 0,
        )
    }

    // Opens Android's VPN settings.
    fun vpnSettings(context: Context, requestCode: Int): PendingIntent = PendingIntent.getActivity(
        context,
        requestCode,
        Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE,
    )

    fun lockdownAdvice(state: Lockdown): String = when (state) {
        Lockdown.On ->
            "Android's \"Block connections without VPN\" is on for Vantor, so the phone has " +
                "no internet until the VPN is back on or that setting is turned off in VPN settings."
        Lockdown.Maybe ->
            "Always-on VPN is set for Vantor. If \"Block connections without VPN\" is on too, " +
                "the phone may have no internet until the VPN is back on or that setting is " +
                "turned off in VPN settings."
        // Off gives an empty string, and switchOff's Off branch writes its own text instead of
        // this.
        Lockdown.Off -> ""
    }

    // Does the phone have internet outside the VPN?
    // With `validatedOnly` the network must also be validated.
    fun underlyingOnline(context: Context, validatedOnly: Boolean = true): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return runCatching {
            // Networks with null capabilities are dropped, and VPN transports are excluded so the
            // tunnel itself never counts; an unvalidated Wi-Fi with INTERNET gives false by
            // default but true with validatedOnly = false.
            cm.allNetworks.mapNotNull { cm.getNetworkCapabilities(it) }.any { caps ->
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    (!validatedOnly || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            }
        }.getOrDefault(false)
    }

    // Records the stop reason, switches the VPN off and posts a notice that
    // fits the lockdown state.
    fun switchOff(app: MelnoZoApp, scope: CoroutineScope, id: Int, title: String, why: String) {
        // The stop reason is set before the coroutine starts, so it is recorded even if switching
        // off fails.
        app.recorder.setStopReason("Turned off ($title)")
        scope.launch {
            // A failure here is swallowed, so the notice is still posted.
            runCatching { app.vpn.set(false) }
            // The lockdown check below reads network state 1500 ms after the switch-off call, not
            // at once.
            delay(1500)
            // id serves as both the PendingIntent request code and the notification id, so a
            // repeat call replaces the same notice.
            val settings = vpnSettings(app, id)
            val lockdown = lockdown(app)
            when (lockdown) {
                Lockdown.On -> Notifier.post(
                    app, id, "No internet: $title",
                    "$why ${lockdownAdvice(lockdown)}",
                    settings,
                    "VPN settings" to settings,
                )
                Lockdown.Maybe -> Notifier.post(
                    app, id, "VPN switched off: $title",
                    "$why ${lockdownAdvice(lockdown)}",
                    settings,
                    "VPN settings" to settings,
                )
                // Only this branch passes a null tap intent, though the VPN settings action stays
                // available.
                Lockdown.Off -> Notifier.post(
                    app, id, "VPN switched off: $title",
                    "$why The phone uses its own internet. Switch the VPN on again later.",
                    null,
                    "VPN settings" to settings,
                )
            }
        }
    }
}
