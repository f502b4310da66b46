/*
 * The Usage tab's cards. UsageTab draws the server's UsageReport (this month against the quota,
 * the days and hours as stacked bars, the whole server's figures as comparison bars, the sessions
 * the server saw) beside the phone's own ledger sessions, which Recorder.matchServer has joined
 * with the server's (place, server bytes). ProtectionReportCard draws the week's protection
 * counts against the previous week, day by day. SitesCard lists the sites this phone looked up,
 * blocked ones first and then by count. The cards only read the state they are handed; every
 * action goes back through a callback. Times in the server's replies are epoch seconds.
 */
package com.melnozo.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The server's usage report and the phone's own sessions. Before the first report arrives only
 * the month card shows, with the loading state; refresh reloads the report.
 */
@Composable
fun UsageTab(ui: UiState, ledger: LedgerState, refresh: () -> Unit) {
    val usage = ui.usage
    Card {
        RefreshTitle("This month", ui.usageLoading, refresh, TabTexts.refreshLabel)
        if (usage == null) {
            Text(
                if (ui.usageLoading) "Loading the server's figures\u2026" else "The server's figures have not loaded yet.",
                color = XG.ink2, fontSize = 14.sp,
            )
        } else {
            MonthFigures(usage)
        }
    }
    if (usage != null) {
        Card {
            SectionTitle("Days")
            Spacer(Modifier.height(10.dp))
            // A month's worth of bars is too narrow for its labels: one per five days.
            StackedBars(
                points = usage.days,
                labels = usage.days.map { serverDate(it.at).dayOfMonth.toString() },
                highlight = usage.days.indexOfFirst { serverDate(it.at) == LocalDate.now() },
                labelEvery = 5,
            )
            Spacer(Modifier.height(8.dp))
            DownUpLegend(usage.days)
        }
        Card {
            SectionTitle("Hours")
            Spacer(Modifier.height(10.dp))
            val hour = LocalDate.now() to java.time.LocalTime.now().hour
            StackedBars(
                points = usage.hours,
                labels = usage.hours.map { String.format(Locale.ROOT, "%02d:00", serverTime(it.at).hour) },
                highlight = usage.hours.indexOfFirst {
                    serverTime(it.at).let { t -> t.toLocalDate() to t.hour } == hour
                },
                barHeight = 110.dp,
                labelEvery = 6,
            )
            Spacer(Modifier.height(8.dp))
            DownUpLegend(usage.hours)
        }
        ServerFigures(usage)
        Card {
            SectionTitle("Sessions the server saw")
            Spacer(Modifier.height(8.dp))
            if (usage.sessions.isEmpty()) {
                Text("None this month.", color = XG.ink2, fontSize = 14.sp)
            }
            usage.sessions.forEach { ServerSessionRow(it) }
        }
    }
    PhoneSessions(ledger)
}

/** This month's use against the effective quota, with the limits behind it and the period. */
@Composable
private fun MonthFigures(usage: UsageReport) {
    val quota = usage.quotaBytes
    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Without a quota the ring stays an empty track.
        Ring(
            progress = if (quota != null && quota > 0) usage.monthBytes.toFloat() / quota else 0f,
            color = if (quota != null && usage.monthBytes >= quota) XG.maroon else XG.indigo,
            track = XG.indigoSoft,
            modifier = Modifier.size(112.dp),
        ) {
            Text(
                if (quota != null && quota > 0) percent(usage.monthBytes * 100.0 / quota) else "\u2014",
                color = XG.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            )
        }
        Column(Modifier.weight(1f)) {
            RollingBytes(usage.monthBytes, XG.ink, 26.sp)
            Text(
                if (quota != null) "of ${bytes(quota)}" else "No monthly limit",
                color = XG.ink2, fontSize = 14.sp,
            )
            if (usage.monthStart > 0 && usage.monthEnd > 0) {
                Text(
                    "Since ${dayText(usage.monthStart)} \u00b7 resets ${dayText(usage.monthEnd)}",
                    color = XG.slate, fontSize = 12.sp,
                )
            }
        }
    }
    if (usage.adminQuotaBytes != null || usage.appQuotaBytes != null) {
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            usage.adminQuotaBytes?.let { Tile("Administrator's limit", bytes(it), Modifier.weight(1f)) }
            usage.appQuotaBytes?.let { Tile("Your limit", bytes(it), Modifier.weight(1f), XG.indigo) }
        }
    }
}

/** The blue and green legend under a bar chart, with the series' totals. */
@Composable
private fun DownUpLegend(points: List<UsagePoint>) {
    Legend(XG.blue, "Down", bytes(points.sumOf { it.down }))
    Legend(XG.green, "Up", bytes(points.sumOf { it.up }))
}

/**
 * The whole server's month against its plan's allowance. Shown only when the report carries any
 * server-wide figure; a missing one shows as not reported.
 */
@Composable
private fun ServerFigures(usage: UsageReport) {
    if (usage.serverMonthOut == null && usage.serverMonthIn == null && usage.serverVpnOut == null &&
        usage.projectedOut == null
    ) return
    val allowance = (usage.planGiB * GIB).toLong()
    Card {
        SectionTitle("The whole server")
        Spacer(Modifier.height(4.dp))
        Text(
            "Allowance ${gib(usage.planGiB)} this month" +
                (if (usage.prorated) " (prorated from ${gib(usage.allowanceGiB)})" else "") +
                ", then ${money(usage.pricePerGiB)} per GiB.",
            color = XG.ink2, fontSize = 13.sp,
        )
        Spacer(Modifier.height(8.dp))
        CompareBar(
            "Out this month", usage.serverMonthOut ?: -1, allowance, XG.indigo,
            usage.serverPercent?.let { "${percent(it)} of the allowance" } ?: "", "Not reported",
        )
        CompareBar("Through the VPN", usage.serverVpnOut ?: -1, allowance, XG.blue, "", "Not reported")
        CompareBar("In this month", usage.serverMonthIn ?: -1, allowance, XG.green, "", "Not reported")
        CompareBar("This phone", usage.monthBytes, allowance, XG.greenDeep, "")
        CompareBar(
            "Projected by the month's end", usage.projectedOut ?: -1, allowance,
            if ((usage.projectedPercent ?: 0.0) > 100.0) XG.maroon else XG.slate,
            usage.projectedPercent?.let { "${percent(it)} of the allowance" } ?: "", "Not reported",
        )
        if (usage.extraCost != null || usage.projectedCost != null) {
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                usage.extraCost?.let { Tile("Extra cost", money(it), Modifier.weight(1f)) }
                usage.projectedCost?.let { Tile("Projected cost", money(it), Modifier.weight(1f)) }
            }
        }
    }
}

/** One session from the server's log; an open one is marked as running now. */
@Composable
private fun ServerSessionRow(session: ServerSession) {
    val end = session.end ?: session.lastSeen
    Row(Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(whenText(session.start * 1000), color = XG.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                if (session.end == null) Chip("NOW", XG.greenInk, XG.greenSoft)
            }
            Text(
                listOf(session.place, duration((end - session.start).coerceAtLeast(0) * 1000))
                    .filter { it.isNotBlank() }.joinToString(" \u00b7 "),
                color = XG.ink2, fontSize = 12.sp,
            )
        }
        Text(bytes(session.down + session.up), color = XG.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The phone's own sessions from the ledger, newest first. Each matched session also shows the
 * server's count for it and the place the server saw.
 */
@Composable
private fun PhoneSessions(ledger: LedgerState) {
    val now = System.currentTimeMillis()
    Card {
        SectionTitle("This phone's sessions")
        Spacer(Modifier.height(8.dp))
        if (ledger.sessions.isEmpty()) {
            Text("None yet: a session starts when the VPN goes on.", color = XG.ink2, fontSize = 14.sp)
        }
        ledger.sessions.forEachIndexed { i, s ->
            if (i > 0) Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    whenText(s.start), color = XG.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                if (s.open) Chip("ON NOW", XG.greenInk, XG.greenSoft)
            }
            Text(
                listOf(duration(s.durationMillis(now)), s.network, s.place, s.reason)
                    .filter { it.isNotBlank() }.joinToString(" \u00b7 "),
                color = XG.ink2, fontSize = 13.sp,
            )
            Legend(XG.blue, "Counted on this phone", bytes(s.total))
            Legend(XG.indigo, "Counted by the server", if (s.matched) bytes(s.serverOut) else "Not matched yet")
            Legend(XG.green, "Average", speed(s.averageRate(now)))
            Legend(XG.slate, "Peak down / up", "${speed(s.peakDown)} / ${speed(s.peakUp)}")
            Legend(if (s.reconnects > 0) XG.maroon else XG.slate, "Reconnects", s.reconnects.toString())
        }
    }
}

/** The week's protection counts against the previous week, and day by day. Nothing when null. */
@Composable
fun ProtectionReportCard(report: ProtectionReport?) {
    report ?: return
    Card {
        SectionTitle("Protection this week")
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Tile("Ads blocked", report.weekAds.toString(), Modifier.weight(1f), XG.indigo)
            Tile("Threats blocked", report.weekThreats.toString(), Modifier.weight(1f), XG.maroon)
            Tile("Lookups", report.weekLookups.toString(), Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        Legend(XG.indigo, "Ads blocked, this week vs last", "${report.weekAds} vs ${report.previousWeekAds}")
        Legend(XG.maroon, "Threats blocked, this week vs last", "${report.weekThreats} vs ${report.previousWeekThreats}")
        if (report.days.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            SectionTitle("By day")
            report.days.forEach { d ->
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        serverDate(d.day).format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)),
                        color = XG.ink2, fontSize = 13.sp, modifier = Modifier.weight(1f),
                    )
                    Text(
                        "${d.ads} ads \u00b7 ${d.threats} threats \u00b7 ${d.lookups} lookups",
                        color = XG.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/**
 * The sites this phone looked up, blocked first and then by count, under the blocked totals.
 */
@Composable
fun SitesCard(ui: UiState, refresh: () -> Unit) {
    val report = ui.sites
    Card {
        RefreshTitle("Sites visited", ui.sitesLoading, refresh, refreshTextButtonContent)
        if (report == null) {
            Text(
                if (ui.sitesLoading) "Loading the sites\u2026" else "The sites have not loaded yet.",
                color = XG.ink2, fontSize = 14.sp,
            )
        } else {
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Tile("Ads blocked", report.blockedAds.toString(), Modifier.weight(1f), XG.indigo)
                Tile("Threats blocked", report.blockedThreats.toString(), Modifier.weight(1f), XG.maroon)
            }
            if (report.message.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(report.message, color = XG.ink2, fontSize = 13.sp)
            }
            Spacer(Modifier.height(8.dp))
            report.sites
                .sortedWith(SitesCardCountComparator(SitesCardBlockedComparator()))
                .forEach { SiteRow(it) }
        }
    }
}

@Composable
private fun SiteRow(site: Site) {
    Row(
        Modifier.padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                site.name, color = if (site.blocked) XG.maroon else XG.ink, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                listOfNotNull(
                    if (site.count == 1) "1 lookup" else "${site.count} lookups",
                    site.lastSeen.takeIf { it > 0 }?.let { "last ${whenText(it * 1000)}" },
                    site.blockedBy?.let { "by $it" },
                ).joinToString(" \u00b7 "),
                color = XG.ink2, fontSize = 12.sp,
            )
        }
        if (site.blocked) Chip("BLOCKED", Color.White, XG.maroon)
        if (site.failed) Chip("FAILED", XG.maroon, XG.maroonSoft)
    }
}

/** A server time (epoch seconds) in the phone's time zone. */
private fun serverTime(seconds: Long) = Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault())

private fun serverDate(seconds: Long): LocalDate = localDate(seconds * 1000)

private fun dayText(seconds: Long): String =
    serverDate(seconds).format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))

private fun gib(value: Double): String =
    if (value % 1.0 == 0.0) String.format(Locale.ROOT, "%.0f GiB", value)
    else String.format(Locale.ROOT, "%.1f GiB", value)

private fun money(value: Double): String = String.format(Locale.ROOT, "$%.2f", value)

/** A card's title with a spinner while [loading] and its Refresh button, which waits while loading. */
@Composable
private fun RefreshTitle(
    title: String,
    loading: Boolean,
    refresh: () -> Unit,
    label: @Composable RowScope.() -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionTitle(title, modifier = Modifier.weight(1f))
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), color = XG.indigo, strokeWidth = 2.dp)
        }
        TextButton(onClick = refresh, enabled = !loading, content = label)
    }
}
