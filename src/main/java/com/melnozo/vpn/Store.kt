/*
 * The app's settings and saved setup, one SharedPreferences file. Every member reads and writes the
 * file directly, so all holders of the app's one Store see the same values at once. Defaults
 * follow the readers: alerts and the status notification on, the plan renewing on the 1st.
 */
package com.melnozo.vpn

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.properties.ReadWriteProperty
import kotlin.random.Random
import kotlin.reflect.KProperty

/** The app's settings and saved setup. */
class Store(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("melnozo.store", Context.MODE_PRIVATE)

    /** The platform server, as scheme, host and port. */
    var server by string("server")
    /** This device's app key for the server. */
    var appKey by string("appKey")
    /** The WireGuard configuration; null until the VPN is set up. */
    var config by string("config")
    var deviceName by string("deviceName")
    /** A setup link's id whose use is not yet reported back to the server. */
    var pendingSetupId by string("pendingSetupId")

    /** True once a configuration is stored. */
    fun isSetUp(): Boolean = config != null

    /** The app lock: 0 off, 1 settings, 2 settings and switching off. */
    var lockLevel by int("lockLevel", 0)
    var statusNotification by boolean("statusNotification", true)
    /** Whether the notification permission was asked for once already. */
    var askedNotifications by boolean("askedNotifications", false)
    var autoConnect by boolean("autoConnect", false)
    var autoOnMobile by boolean("autoOnMobile", false)
    var trustedWifi by stringSet("trustedWifi")
    var offOnNetwork by boolean("offOnNetwork", false)
    /** Packages that go around the VPN. */
    var bypassApps by stringSet("bypassApps")
    /** The phone plan's data in MB, 0 for none, and the day of the month it renews on. */
    var planMb by int("planMb", 0)
    var planRenewDay by int("planRenewDay", 1)
    var threatAlerts by boolean("threatAlerts", true)
    var connectionAlerts by boolean("connectionAlerts", true)
    /** The blocked-threat count last announced. */
    var threatsAnnounced by int("threatsAnnounced", 0)
    /** The VPN was last switched on by hand, and should be on. */
    var wantOn by boolean("wantOn", false)
    /** When the VPN was last switched off by hand, epoch ms; 0 for never. */
    var offByHandAt by long("offByHandAt", 0L)

    /** The newest switch outcomes, oldest first. */
    val switchLog: List<String>
        get() = prefs.getString("switchLog", null)?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()

    /** Adds one line with its time to [switchLog], keeping the last [LOG_LINES]. */
    fun logSwitch(line: String) {
        val time = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss", Locale.ROOT)
            .format(Instant.now().atZone(ZoneId.systemDefault()))
        val lines = (switchLog + "$time ${line.replace('\n', ' ')}").takeLast(LOG_LINES)
        prefs.edit().putString("switchLog", lines.joinToString("\n")).apply()
    }

    /** Android's Always-on and lockdown for this VPN as last read; null before the first read. */
    val androidAlwaysOn: Boolean? get() = optBoolean("androidAlwaysOn")
    val androidLockdown: Boolean? get() = optBoolean("androidLockdown")
    /** When Always-on was last seen set, epoch ms; 0 for never. */
    val alwaysOnSeenAt: Long get() = prefs.getLong("alwaysOnSeenAt", 0L)

    /** Keeps what Android reports about Always-on and lockdown. */
    fun recordAndroidFlags(flags: AndroidVpnFlags) {
        val edit = prefs.edit()
            .putBoolean("androidAlwaysOn", flags.alwaysOn)
            .putBoolean("androidLockdown", flags.lockdown)
        if (flags.alwaysOn) edit.putLong("alwaysOnSeenAt", System.currentTimeMillis())
        edit.apply()
    }

    /** The city the server last reported as the exit. */
    var exitCity by string("exitCity")

    /** This install's update group, 0 to 99: drawn once and kept, so staged updates reach a steady share. */
    val bucket: Int
        get() {
            if (!prefs.contains("bucket")) prefs.edit().putInt("bucket", Random.nextInt(100)).apply()
            return prefs.getInt("bucket", 0)
        }
    /** When the server was last asked for an update, epoch ms. */
    var updateCheckedAt by long("updateCheckedAt", 0L)

    /** Forgets everything: the setup, its keys and the settings. */
    fun clear() {
        prefs.edit().clear().apply()
    }

    private fun optBoolean(key: String): Boolean? =
        if (prefs.contains(key)) prefs.getBoolean(key, false) else null

    // Writing null removes the key, so it reads back as null.
    private fun string(key: String) = object : ReadWriteProperty<Any?, String?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getString(key, null)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) =
            prefs.edit().putString(key, value).apply()
    }

    private fun int(key: String, default: Int) = object : ReadWriteProperty<Any?, Int> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getInt(key, default)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) =
            prefs.edit().putInt(key, value).apply()
    }

    private fun long(key: String, default: Long) = object : ReadWriteProperty<Any?, Long> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getLong(key, default)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) =
            prefs.edit().putLong(key, value).apply()
    }

    private fun boolean(key: String, default: Boolean) = object : ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getBoolean(key, default)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) =
            prefs.edit().putBoolean(key, value).apply()
    }

    // The set SharedPreferences returns must not be changed, so a copy is handed out.
    private fun stringSet(key: String) = object : ReadWriteProperty<Any?, Set<String>> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): Set<String> =
            prefs.getStringSet(key, null)?.toSet() ?: emptySet()
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Set<String>) =
            prefs.edit().putStringSet(key, value.toSet()).apply()
    }

    private companion object {
        const val LOG_LINES = 50
    }
}
