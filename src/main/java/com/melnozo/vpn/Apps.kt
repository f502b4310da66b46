/*
 * Reads the installed-app list from PackageManager and computes local-time boundaries for today
 * and the current month. launchable queries launcher activities, reduces them to distinct packages
 * other than this app, and resolves each to a label, icon and system flag. Packages whose lookup
 * fails are dropped. The date helpers use the system default zone, so they shift with the device
 * timezone.
 */
package com.melnozo.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import java.time.LocalDate
import java.time.ZoneId

/** Helpers for installed apps and date boundaries. */
object Apps {
    /**
     * Every launchable app (has a home-screen icon), excluding this app itself,
     * sorted by label.
     */
    fun launchable(context: Context): List<AppEntry> {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // One app can expose several launcher activities, so toSet keeps each package once before
        // this app's own package is filtered out.
        val pkgs = pm.queryIntentActivities(intent, 0)
            .map { it.activityInfo.packageName }
            .toSet()
            .filter { it != context.packageName }
        // A package removed between the query and this lookup makes getApplicationInfo throw, and
        // runCatching skips it instead of failing the whole list. Sorting on the lowercased label
        // keeps "app" and "App" together.
        return pkgs.mapNotNull { pkg ->
            runCatching {
                val info = pm.getApplicationInfo(pkg, 0)
                val name = pm.getApplicationLabel(info).toString()
                // A failed icon load leaves the icon null but keeps the entry.
                val icon = runCatching { pm.getApplicationIcon(info) }.getOrNull()
                // The FLAG_SYSTEM bit is set for apps installed in the system image.
                AppEntry(pkg, name, icon, (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0)
            }.getOrNull()
        }.sortedBy { it.label.lowercase() }
    }

    /** Epoch millis of the start of today (device timezone). */
    fun startOfToday(): Long =
        LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** Epoch millis of the start of this month (device timezone). */
    fun startOfMonth(): Long =
        LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault())
            .toInstant().toEpochMilli()

    /** Human label for a package, falling back to the package id. */
    fun label(pm: PackageManager, pkg: String): String =
        runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }
            .getOrElse { pkg }
}
