/*
 * The Home tab's own pieces: the bottom bar's icons, the entrance the bands make, the top banner
 * with the VPN switch and its colour cycle, the usage bands, the connection quality band, the
 * data plan band and the update card. Each shows only what the state it is handed holds; every
 * change goes out through the callbacks HomeScreen passes in.
 */
package com.melnozo.vpn

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melnozo.vpn.vaporize.LocalVaporizer
import com.melnozo.vpn.vaporize.rememberVaporizeState
import com.melnozo.vpn.vaporize.vaporizeCapture
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/** The bottom bar's tabs, in the bar's order; TabGlyph draws each. */
enum class TabIcon {
    Home,
    Usage,
    Limits,
    More,
}

/**
 * The entrance each Home band makes: after [delayMillis] it fades in while rising 18 dp and
 * growing from 96 %. The values are read in the layer, so the animation redraws without
 * recomposing the band.
 */
fun Modifier.popIn(delayMillis: Int): Modifier = composed {
    // Kept across recompositions, so a band pops in once per time it enters the page.
    val shown = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        delay(delayMillis.toLong())
        shown.animateTo(1f, tween(420, easing = FastOutSlowInEasing))
    }
    graphicsLayer {
        val t = shown.value
        alpha = t
        translationY = (1f - t) * 18.dp.toPx()
        scaleX = 0.96f + 0.04f * t
        scaleY = 0.96f + 0.04f * t
    }
}

/**
 * The top banner's backgrounds, each a gradient from its first colour to its second. Every one
 * is dark enough for white text in the light and the dark palette; cycleTopBanner advances
 * through them every 2 s.
 */
internal val BannerColors: List<Pair<Color, Color>> = listOf(
    Color(0xFF1E1B4B) to Color(0xFF4338CA),
    Color(0xFF0B2A5B) to Color(0xFF0069FF),
    Color(0xFF083344) to Color(0xFF0E7490),
    Color(0xFF2E1065) to Color(0xFF6D28D9),
)

/** Which of the banner's four states [ui] is in. A server pause outranks everything else. */
internal fun bannerLook(ui: UiState): Look = when {
    ui.server?.anyPause == true -> Look.Paused
    // A pending target shows before the switch starts (VPN consent) and while it runs.
    ui.switching || ui.wantOn != null -> Look.Connecting
    ui.on -> Look.On
    else -> Look.Off
}

/**
 * The VPN's state with its switch, the exit place and the session figures on a gradient that
 * changes colour every 2 s. The change dissolves the banner through the activity's
 * VaporizeEffect when motion is allowed; elsewhere (battery saver, no GLES 3, Robolectric) the
 * colour is swapped plainly. [ping] is the latest speed test's ping, null when none has run.
 */
@Composable
fun TopBanner(
    ui: UiState,
    ledger: LedgerState,
    live: LiveStats,
    ping: Double?,
    onToggle: () -> Unit,
) {
    val context = LocalContext.current
    val vaporizer = LocalVaporizer.current
    val capture = rememberVaporizeState()
    val index = remember { mutableIntStateOf(0) }
    // True when the last swap came through a dissolve: the new colour then blooms in as the dust
    // clears, instead of snapping.
    val dust = remember { mutableStateOf(false) }
    // Restarted only when the effect itself changes; the loop never ends on its own.
    LaunchedEffect(vaporizer) {
        cycleTopBanner(vaporizer, context, capture, index, dust)
    }
    val colors = BannerColors[index.intValue % BannerColors.size]
    val spec = if (dust.value) tween<Color>(600) else snap()
    val start by animateColorAsState(colors.first, spec, label = "bannerStart")
    val end by animateColorAsState(colors.second, spec, label = "bannerEnd")

    val look = bannerLook(ui)
    // The route to the exit grows in each time the tunnel comes up.
    val grow = remember { Animatable(0f) }
    LaunchedEffect(look == Look.On) {
        grow.snapTo(0f)
        if (look == Look.On) animateDigitalOceanGrow(grow)
    }
    val server = ui.server
    val place = listOfNotNull(server?.city, server?.country).joinToString(", ").ifBlank { null }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .vaporizeCapture(capture)
            .clip(RoundedCornerShape(26.dp))
            .background(Brush.linearGradient(listOf(start, end)))
            .padding(20.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Only the moving states pulse; a still dot marks off and paused.
                        when (look) {
                            Look.On -> LiveDot(XG.greenLight)
                            Look.Connecting -> LiveDot(Color.White)
                            Look.Paused -> Box(Modifier.size(9.dp).clip(RoundedCornerShape(5.dp)).background(Color(0xFFFCA5A5)))
                            Look.Off -> Box(Modifier.size(9.dp).clip(RoundedCornerShape(5.dp)).background(Color.White.copy(alpha = 0.5f)))
                        }
                        Text(
                            when (look) {
                                Look.On -> "PROTECTED"
                                Look.Connecting -> "ONE MOMENT"
                                Look.Paused -> "PAUSED"
                                Look.Off -> "NOT PROTECTED"
                            },
                            color = Color.White.copy(alpha = 0.8f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp,
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        when (look) {
                            Look.On -> "VPN is on"
                            // wantOn false is a switch-off in progress; otherwise it is going on.
                            Look.Connecting -> if (ui.wantOn == false) "Turning off…" else "Turning on…"
                            Look.Paused -> "Paused by the server"
                            Look.Off -> "VPN is off"
                        },
                        color = Color.White,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                LiquidSwitch(
                    on = ui.on,
                    pendingTarget = ui.wantOn,
                    enabled = !ui.switching,
                    onToggle = onToggle,
                )
            }
            Text(
                when (look) {
                    Look.On -> "Your traffic is encrypted to the VPN server."
                    Look.Connecting -> "Waiting for the tunnel…"
                    // The server's own words say why, when it sent any.
                    Look.Paused -> server?.message?.ifBlank { null }
                        ?: "The VPN stays off until the pause ends."
                    // The error banner is hidden on this tab while the VPN is off, so its error shows here.
                    Look.Off -> ui.error ?: "Your traffic goes straight to the internet."
                },
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 14.sp,
            )
            // The exit place, with the route to it drawn growing from this phone.
            if (place != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("This phone", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
                    Canvas(Modifier.weight(1f).height(6.dp)) {
                        val y = size.height / 2f
                        drawLine(
                            Color.White.copy(alpha = 0.25f), Offset(0f, y), Offset(size.width, y),
                            strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round,
                        )
                        if (grow.value > 0f) {
                            drawLine(
                                Color.White, Offset(0f, y), Offset(size.width * grow.value, y),
                                strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round,
                            )
                        }
                    }
                    Text(place, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
            // The open session while the tunnel is up; the last one, with why it ended, otherwise.
            val session = ledger.current ?: ledger.sessions.firstOrNull()
            if (session != null) {
                val now = System.currentTimeMillis()
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    BannerFigure(
                        if (session.open) "Session" else "Last session",
                        duration(session.durationMillis(now)),
                        Modifier.weight(1f),
                    )
                    Column(Modifier.weight(1f)) {
                        BannerLabel("Used")
                        RollingBytes(session.total, Color.White, 16.sp)
                    }
                }
                // Live speeds only mean something while the session runs.
                if (session.open) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        BannerFigure("↓ Down", speed(live.down), Modifier.weight(1f))
                        BannerFigure("↑ Up", speed(live.up), Modifier.weight(1f))
                    }
                }
                if (!session.open && session.reason.isNotBlank()) {
                    Text(
                        "Ended ${timeText(session.end)}: ${session.reason}",
                        color = Color.White.copy(alpha = 0.75f),
                        fontSize = 12.sp,
                    )
                }
            }
            // Chips for what the server and the last speed test report, when they report it.
            val saveData = server?.takeIf { it.saveData }
            if (ping != null || saveData != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (ping != null) {
                        Chip(
                            String.format(Locale.ROOT, "Ping %.0f ms", ping),
                            Color.White, Color.White.copy(alpha = 0.16f),
                        )
                    }
                    if (saveData != null) {
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color.White.copy(alpha = 0.16f))
                                .padding(horizontal = 9.dp, vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                        ) {
                            Leaf(XG.greenLight, 14.dp)
                            Text(
                                "Save Data · ${saveData.saveDataMbps} Mbit/s" +
                                    if (saveData.saveDataUntil > 0) " until ${timeText(saveData.saveDataUntil)}" else "",
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BannerLabel(text: String) {
    Text(
        text.uppercase(),
        color = Color.White.copy(alpha = 0.7f),
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.6.sp,
    )
}

@Composable
private fun BannerFigure(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        BannerLabel(label)
        Text(value, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The bands under the banner: the data used today and this session against the phone's own
 * limits and the month against the server's quota (opens Limits), the live traffic chart
 * (opens Usage) and the speed tests' averages. Each band pops in a little after the one above.
 */
@Composable
fun HomeBands(
    ui: UiState,
    ledger: LedgerState,
    live: LiveStats,
    speeds: List<SpeedResult>,
    toLimits: () -> Unit,
    toUsage: () -> Unit,
) {
    val limits = ledger.limits
    val session = ledger.current
    val month = ui.server
    val quota = month?.quotaBytes?.takeIf { it > 0 }
    // A limit of 0 means none, and its ring is drawn as an empty track.
    fun share(used: Long, limitMb: Int): Float? =
        if (limitMb > 0) used.toFloat() / (limitMb * Recorder.MIB) else null

    Card(Modifier.popIn(300).clickable(onClick = toLimits)) {
        SectionTitle("Data use")
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Outermost first: the session, today, then the month.
            LimitRings(
                rings = listOf(
                    RingSpec(share(session?.total ?: 0L, limits.sessionMb), XG.indigo),
                    RingSpec(share(ledger.today, limits.dayMb), XG.blue),
                    RingSpec(quota?.let { q -> (month?.monthBytes ?: 0L).toFloat() / q }, XG.green),
                ),
                modifier = Modifier.size(112.dp),
            )
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Legend(
                    XG.indigo, "This session",
                    bytes(session?.total ?: 0L) + limitText(limits.sessionMb),
                )
                Legend(XG.blue, "Today", bytes(ledger.today) + limitText(limits.dayMb))
                Legend(
                    XG.green, "This month",
                    month?.let { bytes(it.monthBytes) + (quota?.let { q -> " of " + bytes(q) } ?: "") } ?: "—",
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text("Limits ›", color = XG.indigo, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    Card(Modifier.popIn(360).clickable(onClick = toUsage)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("Live traffic", modifier = Modifier.weight(1f))
            if (ui.on) LiveDot(XG.green)
        }
        Spacer(Modifier.height(10.dp))
        if (live.downs.isEmpty() && live.ups.isEmpty()) {
            Text(
                if (ui.on) "Measuring…" else "The chart runs while the VPN is on.",
                color = XG.ink2,
                fontSize = 14.sp,
            )
        } else {
            LiveChart(
                down = live.downs,
                up = live.ups,
                modifier = Modifier.fillMaxWidth().height(96.dp),
                dark = XG.dark,
            )
            Spacer(Modifier.height(8.dp))
            Legend(XG.blue, "Down", speed(live.down))
            Legend(XG.green, "Up", speed(live.up))
        }
        Spacer(Modifier.height(6.dp))
        Text("Usage ›", color = XG.indigo, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    // Nothing to average until a speed test has run.
    SpeedAverage.of(speeds)?.let { avg ->
        Card(Modifier.popIn(420)) {
            SectionTitle("Speed tests")
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Tile("Down", mbit(avg.down), Modifier.weight(1f), XG.blue)
                Tile("Up", mbit(avg.up), Modifier.weight(1f), XG.green)
                Tile("Ping", String.format(Locale.ROOT, "%.0f ms", avg.ping), Modifier.weight(1f))
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "Average of the last ${avg.count} test${if (avg.count == 1) "" else "s"}, " +
                    String.format(Locale.ROOT, "jitter %.0f ms.", avg.jitter),
                color = XG.ink2,
                fontSize = 13.sp,
            )
        }
    }
}

/** " of 500 MB" for a set limit, nothing when the limit is off. */
private fun limitText(limitMb: Int): String =
    if (limitMb > 0) " of " + bytes(limitMb * Recorder.MIB) else ""

/** Speed-test rates are already in Mbit/s. */
private fun mbit(value: Double): String = String.format(Locale.ROOT, "%.1f Mbit/s", value)

/**
 * The connection to the server as the QualityMonitor measures it: ping (median), jitter, loss
 * and the verdict. The monitor runs only while this band is shown and the VPN is on; leaving
 * the page, or the VPN going off, stops it through QualityBandDisposable.
 */
@Composable
fun QualityBand(monitor: QualityMonitor, on: Boolean, modifier: Modifier = Modifier) {
    val q by monitor.state.collectAsState()
    DisposableEffect(monitor, on) {
        if (on) monitor.start()
        QualityBandDisposable(monitor)
    }
    Card(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("Connection quality", modifier = Modifier.weight(1f))
            if (q.running) LiveDot(XG.indigo)
        }
        Spacer(Modifier.height(10.dp))
        if (!on && q.probes.isEmpty()) {
            Text("Measured while the VPN is on.", color = XG.ink2, fontSize = 14.sp)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Tile("Ping", q.pingMs?.let { ms(it) } ?: "—", Modifier.weight(1f))
                Tile("Jitter", q.jitterMs?.let { ms(it) } ?: "—", Modifier.weight(1f))
                Tile(
                    "Loss", percent(q.lossPercent), Modifier.weight(1f),
                    if (q.lossPercent > 0) XG.maroon else XG.ink,
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(q.verdict, color = XG.ink, fontSize = 14.sp)
            if (q.probes.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "${q.probes.size} probe${if (q.probes.size == 1) "" else "s"}" + (q.worstMs?.let { ", worst ${ms(it)}" } ?: ""),
                    color = XG.slate,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

private fun ms(value: Double): String = String.format(Locale.ROOT, "%.0f ms", value)

/**
 * The phone's data plan: its size in GB and the day it renews, saved through [onPlan] as MB and
 * day (Remove saves 0 MB). With a plan saved, it shows the VPN's use in the current period from
 * the ledger's days and PlanForecast's run-out date at that rate.
 */
@Composable
fun PlanBand(
    ledger: LedgerState,
    prefs: HomeModel.Prefs,
    onPlan: (Int, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the saved values, so the fields follow a save or a removal.
    var gb by remember(prefs.planMb) {
        mutableStateOf(if (prefs.planMb > 0) gbText(prefs.planMb) else "")
    }
    var day by remember(prefs.planRenewDay) { mutableStateOf(prefs.planRenewDay.toString()) }
    val gbValue = gb.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }
    val dayValue = day.toIntOrNull()?.takeIf { it in 1..31 }

    Card(modifier) {
        SectionTitle("Data plan")
        Spacer(Modifier.height(10.dp))
        if (prefs.planMb > 0) {
            val today = LocalDate.now()
            val start = PlanForecast.periodStart(today, prefs.planRenewDay)
            // ISO dates compare as strings in date order.
            val from = start.toString()
            val to = today.toString()
            val used = ledger.days.filterKeys { it >= from && it <= to }.values.sum()
            val planBytes = prefs.planMb * Recorder.MIB
            val runsOut = PlanForecast.runsOutOn(today, prefs.planRenewDay, used, planBytes)
            val renews = PlanForecast.periodEnd(today, prefs.planRenewDay)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Ring(
                    progress = used.toFloat() / planBytes,
                    color = if (runsOut != null) XG.maroon else XG.indigo,
                    track = XG.indigoSoft,
                    modifier = Modifier.size(64.dp),
                    stroke = 9.dp,
                )
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "${bytes(used)} of ${bytes(planBytes)}",
                        color = XG.ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "Through the VPN since ${dayText(start)}",
                        color = XG.ink2,
                        fontSize = 13.sp,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                if (runsOut != null) "At this rate the plan runs out on ${dayText(runsOut)}, before it renews on ${dayText(renews)}."
                else "At this rate the plan lasts until it renews on ${dayText(renews)}.",
                color = if (runsOut != null) XG.maroon else XG.greenInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(12.dp))
        } else {
            Text(
                "Enter your mobile plan to see when it runs out at the rate you use it.",
                color = XG.ink2,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(10.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(
                value = gb,
                onValueChange = { gb = it },
                singleLine = true,
                label = planGbLabel,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = day,
                onValueChange = { day = it },
                singleLine = true,
                label = renewsOnDayLabel,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(
                onClick = { if (gbValue != null && dayValue != null) onPlan(Math.round(gbValue * 1024).toInt(), dayValue) },
                enabled = gbValue != null && dayValue != null,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = XG.indigo, contentColor = Color.White),
                content = saveButtonContent,
            )
            if (prefs.planMb > 0) {
                OutlinedButton(
                    onClick = { onPlan(0, prefs.planRenewDay) },
                    shape = RoundedCornerShape(14.dp),
                    content = removeOutlinedButtonContent,
                )
            }
        }
    }
}

/** 5120 MB reads "5", 1536 MB reads "1.5". */
private fun gbText(mb: Int): String {
    val gb = mb / 1024.0
    return if (gb == Math.floor(gb)) gb.toLong().toString() else String.format(Locale.ROOT, "%.2f", gb).trimEnd('0')
}

private fun dayText(date: LocalDate): String =
    date.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH))

/**
 * A newer build the server offers: its version, size, notes and checksum, with a button that
 * opens the offer's address. A mandatory offer says so.
 */
@Composable
fun UpdateCard(offer: UpdateOffer) {
    val context = LocalContext.current
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Update available",
                color = XG.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            if (offer.mandatory) Chip("Required", XG.maroon, XG.maroonSoft)
            else Chip("New", XG.indigo, XG.indigoSoft)
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "MelnoZo VPN ${offer.version}" + if (offer.size > 0) " · ${bytes(offer.size)}" else "",
            color = XG.ink2,
            fontSize = 14.sp,
        )
        if (offer.notes.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(offer.notes, color = XG.ink, fontSize = 14.sp)
        }
        if (offer.sha256.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text("SHA-256 ${offer.sha256}", color = XG.slate, fontSize = 11.sp)
        }
        Spacer(Modifier.height(12.dp))
        // A phone with nothing to open the address leaves the card as it is.
        BigButton(
            text = "Get ${offer.version}",
            filled = true,
            onClick = {
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(offer.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            },
        )
    }
}
