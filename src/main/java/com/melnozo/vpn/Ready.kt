package com.melnozo.vpn

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * A short, plain checklist for the things that quietly break a VPN on first
 * use. Everything in here is checked for real, except battery behaviour:
 * Android offers no way to read that, so that item is ticked off by the user
 * and not shown again once ticked.
 */
object Ready {

    /**
     * The id is also the preferences key written by tick and the key fix switches on, so it must
     * stay stable once shipped.
     */
    data class Item(
        val id: String,
        val title: String,
        val detail: String,
        val fixLabel: String,
        /** Whether the user can tick this item off themselves. */
        val canTick: Boolean
    )

    private const val PREFS = "ready"

    /**
     * Items come back in a fixed order: DNS, other VPN, lockdown, battery. An empty list means
     * nothing needs doing.
     */
    fun check(context: Context, vpnOn: Boolean): List<Item> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val out = mutableListOf<Item>()

        // Strict Private DNS blocks every lookup while the VPN is on.
        Safety.strictPrivateDns(context)?.let { host ->
            out += Item(
                "dns", "Private DNS is set to $host",
                "With the VPN on, no app could look anything up. Set Private DNS " +
                    "to Automatic, then come back.",
                "Open the setting",
                canTick = false
            )
        }

        // Two VPNs cannot run at once.
        if (!vpnOn && otherVpnOn(context)) {
            // This is only checked while this VPN is off; otherwise its own tunnel would show up
            // as a VPN network.
            out += Item(
                "othervpn", "Another VPN is on",
                "Two VPNs cannot run at once. Switch the other one off in Android's VPN settings.",
                "Open VPN settings", canTick = false
            )
        }

        // Block-without-VPN leaves the phone offline while the VPN is off.
        if (!vpnOn && Safety.lockdownBlocking(context)) {
            out += Item(
                "lockdown", "\"Block connections without VPN\" is on",
                "The phone has no internet while the VPN is off. Turn it off for " +
                    "MelnoZo in Android's VPN settings.",
                "Open VPN settings", canTick = false
            )
        }

        // Android cannot report the maker's own limits, so once ticked this is
        // taken at the user's word. It is skipped when battery optimisation is
        // already off for the app.
        if (!prefs.getBoolean("battery", false) && !ignoringBatteryLimits(context)) {
            // The id "battery" is also the key read just above, so ticking this item hides it for
            // good.
            out += Item(
                "battery", "Let the VPN stay on in the background",
                batteryHow(),
                "Open the setting", canTick = true
            )
        }

        return out
    }

    /**
     * Any id is stored, but check only ever reads "battery"; ticking the other items has no effect
     * on what is shown.
     */
    fun tick(context: Context, id: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(id, true).apply()
    }

    fun fix(context: Context, item: Item) {
        // Tries the closest screen first and falls back to more general ones;
        // the first one that opens wins.
        val tries = when (item.id) {
            "dns" -> listOf(
                Intent("android.settings.PRIVATE_DNS_SETTINGS"),
                Intent(Settings.ACTION_WIRELESS_SETTINGS),
                Intent(Settings.ACTION_SETTINGS)
            )
            "othervpn", "lockdown" -> listOf(
                Intent(Settings.ACTION_VPN_SETTINGS),
                Intent(Settings.ACTION_WIRELESS_SETTINGS)
            )
            else -> batteryScreens(context)
        }
        // If every screen fails, this returns without telling the user anything.
        for (t in tries) {
            try {
                context.startActivity(t.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return
            } catch (e: ActivityNotFoundException) {
            } catch (e: SecurityException) {
                // This screen refuses outside apps; the next one is tried instead.
            }
        }
    }

    /**
     * This is an empty string when the maker is unknown, so it matches no brand and the generic
     * text and screens are used.
     */
    private fun brand(): String =
        Build.MANUFACTURER?.lowercase().orEmpty()

    /** What this particular handset calls "let it run". */
    fun batteryHow(): String = when {
        // Honor and Huawei share one wording, but batteryScreens gives each its own list of
        // screens.
        brand().contains("honor") || brand().contains("huawei") ->
            "Find MelnoZo VPN, choose Manage manually, and keep Auto-launch, " +
                "Secondary launch and Run in background on."
        brand().contains("samsung") ->
            "Under Battery, choose Unrestricted."
        brand().contains("xiaomi") || brand().contains("redmi") || brand().contains("poco") ->
            "Switch Autostart on for MelnoZo VPN, and set Battery saver to No restrictions."
        brand().contains("oppo") || brand().contains("realme") || brand().contains("oneplus") ->
            "Allow MelnoZo VPN to auto-launch and run in the background (Battery › Allow background activity)."
        brand().contains("vivo") ->
            "Allow MelnoZo VPN to run in the background (High background power consumption)."
        else ->
            "Set MelnoZo VPN's battery use to Unrestricted, so Android does not stop it while the screen is off."
    }

    private fun batteryScreens(context: Context): List<Intent> {
        fun named(pkg: String, cls: String) = Intent().setComponent(ComponentName(pkg, cls))
        val specific = when {
            // The Honor package is tried first, then the older Huawei one with the same screen.
            brand().contains("honor") -> listOf(
                named("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                named("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            )
            brand().contains("huawei") -> listOf(
                named("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                named("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
            )
            brand().contains("xiaomi") || brand().contains("redmi") || brand().contains("poco") -> listOf(
                named("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
            )
            brand().contains("oppo") || brand().contains("realme") || brand().contains("oneplus") -> listOf(
                named("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                named("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")
            )
            brand().contains("vivo") -> listOf(
                named("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
            )
            else -> emptyList()
        }
        // After the maker's own screens: the app's details page, then the
        // battery optimisation list.
        val here = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")
        )
        // The list always ends with these two general screens, so even unknown brands get
        // somewhere to go.
        return specific + here + Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    }

    /**
     * Without a PowerManager this counts as already unrestricted, so the battery item is not
     * shown.
     */
    private fun ignoringBatteryLimits(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName) ?: true

    private fun otherVpnOn(context: Context): Boolean {
        // With no ConnectivityManager, or if the query throws, another VPN is reported as off.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return runCatching {
            cm.allNetworks.any { net ->
                cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        }.getOrDefault(false)
    }

    /**
     * Whatever the person named their phone, falling back to its maker and
     * model.
     */
    fun model(context: Context): String {
        val named = runCatching {
            Settings.Global.getString(context.contentResolver, "device_name")
        }.getOrNull()
        if (!named.isNullOrBlank()) return named
        // A maker and model give "<maker> <model>". If either is blank only the other is used, and
        // if both are blank it falls back to "Android phone".
        return listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { !it.isNullOrBlank() }
            .joinToString(" ")
            .ifBlank { "Android phone" }
    }
}
