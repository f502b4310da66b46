/*
 * The Limits tab: rings for the session, the day and the month against their limits, the monthly
 * limit kept on the server (entered in GB, sent in MB, 0 removes it), the phone's own limits
 * (session MB, day MB, warning share, auto-off) and, while notifications are off, the prompt to
 * allow them, since the limit warnings arrive as notifications. Changes go out through onLimit and
 * onLimits, which HomeScreen routes through the guard.
 */
package com.melnozo.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.util.Locale

/**
 * ledger gives the phone's session, day and limits; ui.server gives the month and the server's
 * limits. A limit of 0 (or no quota) leaves its ring a faint empty track.
 */
@Composable
fun LimitsTab(
    ui: UiState,
    ledger: LedgerState,
    onLimit: (Long) -> Unit,
    onLimits: (Limits) -> Unit,
    onAllowNotifications: () -> Unit,
) {
    val limits = ledger.limits
    val server = ui.server
    val sessionUsed = ledger.current?.total ?: 0L
    val sessionLimit = limits.sessionMb * Recorder.MIB
    val dayLimit = limits.dayMb * Recorder.MIB
    val monthQuota = server?.quotaBytes ?: 0L

    Card {
        SectionTitle("Data used")
        Spacer(Modifier.height(12.dp))
        // Outermost first: session, day, month, in the Home tab's colours.
        LimitRings(
            rings = listOf(
                RingSpec(share(sessionUsed, sessionLimit), XG.indigo),
                RingSpec(share(ledger.today, dayLimit), XG.blue),
                RingSpec(server?.let { share(it.monthBytes, monthQuota) }, XG.green),
            ),
            modifier = Modifier.size(150.dp).align(Alignment.CenterHorizontally),
        )
        Spacer(Modifier.height(12.dp))
        Legend(XG.indigo, "This session", usedOf(sessionUsed, sessionLimit))
        Legend(XG.blue, "Today", usedOf(ledger.today, dayLimit))
        Legend(XG.green, "This month", server?.let { usedOf(it.monthBytes, monthQuota) } ?: "\u2014")
    }

    MonthLimitCard(ui, onLimit)
    PhoneLimitsCard(limits, onLimits)
    NotificationsPrompt(onAllowNotifications)
}

/**
 * The monthly limit this phone sets on the server, in GB (1 GB = 1024 MB). Save sends it in MB,
 * Remove sends 0. The administrator's limit, when there is one, is shown beside it.
 */
@Composable
private fun MonthLimitCard(ui: UiState, onLimit: (Long) -> Unit) {
    val server = ui.server
    val own = server?.appQuotaBytes
    // Refilled from the server's value whenever that changes, e.g. after Save or Remove.
    var field by rememberSaveable(own) { mutableStateOf(own?.let { gbText(it) } ?: "") }
    val mb = field.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }?.let { Math.round(it * 1024) }
    Card {
        SectionTitle("Monthly limit")
        Spacer(Modifier.height(6.dp))
        Text(
            "Kept on the server: the VPN pauses when this month's use reaches it, until the 1st.",
            color = XG.ink2, fontSize = 13.sp,
        )
        if (server != null) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Tile("Your limit", own?.let { bytes(it) } ?: "None", Modifier.weight(1f), XG.indigo)
                server.adminQuotaBytes?.let { Tile("Admin limit", bytes(it), Modifier.weight(1f)) }
            }
        }
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = field,
            onValueChange = { field = it },
            singleLine = true,
            label = { Text("Your monthly limit") },
            suffix = TabTexts.gbSuffix,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(
                onClick = { mb?.let(onLimit) },
                enabled = !ui.limitBusy && server != null && mb != null,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = XG.indigo),
                modifier = Modifier.weight(1f),
                content = saveButtonContent,
            )
            OutlinedButton(
                onClick = { onLimit(0L) },
                enabled = !ui.limitBusy && own != null,
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.weight(1f),
                content = removeOutlinedButtonContent,
            )
        }
    }
}

/**
 * The phone's own limits, counted by the recorder: session and day in MB (0 = none), the share of
 * a limit that warns, and whether reaching a limit turns the VPN off. Save hands all four on.
 */
@Composable
private fun PhoneLimitsCard(limits: Limits, onLimits: (Limits) -> Unit) {
    // Refilled whenever the saved limits change.
    var session by rememberSaveable(limits) { mutableStateOf(mbText(limits.sessionMb)) }
    var day by rememberSaveable(limits) { mutableStateOf(mbText(limits.dayMb)) }
    var warn by rememberSaveable(limits) { mutableStateOf(limits.warnPercent.toString()) }
    var autoOff by rememberSaveable(limits) { mutableStateOf(limits.autoOff) }
    val sessionMb = session.trim().ifEmpty { "0" }.toIntOrNull()?.takeIf { it >= 0 }
    val dayMb = day.trim().ifEmpty { "0" }.toIntOrNull()?.takeIf { it >= 0 }
    val warnPercent = warn.trim().toIntOrNull()?.takeIf { it in 1..100 }
    Card {
        SectionTitle("This phone's limits")
        Spacer(Modifier.height(6.dp))
        Text(
            "Counted on this phone. Empty or 0 means no limit.",
            color = XG.ink2, fontSize = 13.sp,
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(
                value = session,
                onValueChange = { session = it },
                singleLine = true,
                label = { Text("Session (MB)") },
                isError = sessionMb == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = day,
                onValueChange = { day = it },
                singleLine = true,
                label = { Text("Day (MB)") },
                isError = dayMb == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = warn,
            onValueChange = { warn = it },
            singleLine = true,
            label = { Text("Warn at (% of a limit)") },
            isError = warnPercent == null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Turn the VPN off at a limit", color = XG.ink, fontSize = 15.sp)
                Text(
                    if (autoOff) "It stops once per session or day; switch it on again to carry on."
                    else "Only a notification when a limit is reached.",
                    color = XG.ink2, fontSize = 12.sp,
                )
            }
            Switch(checked = autoOff, onCheckedChange = { autoOff = it })
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(
                onClick = {
                    if (sessionMb != null && dayMb != null && warnPercent != null) {
                        onLimits(Limits(sessionMb, dayMb, warnPercent, autoOff))
                    }
                },
                enabled = sessionMb != null && dayMb != null && warnPercent != null,
                content = saveTextButtonContent,
            )
        }
    }
}

/**
 * Shown only while this app may not post notifications; re-read each time the screen resumes, so
 * it goes away once they are allowed.
 */
@Composable
private fun NotificationsPrompt(onAllowNotifications: () -> Unit) {
    val context = LocalContext.current
    var allowed by remember { mutableStateOf(Notifier.allowed(context)) }
    LifecycleResumeEffect(Unit) {
        allowed = Notifier.allowed(context)
        ResumedPauseOrDisposeResult()
    }
    if (allowed) return
    Card {
        Text(
            "Limit warnings and stops arrive as notifications, which this app may not post yet.",
            color = XG.ink2, fontSize = 14.sp,
        )
        TextButton(
            onClick = onAllowNotifications,
            content = TabTexts.allowNotificationsLabel,
        )
    }
}

/** used / limit for a ring, or null (a faint track) when there is no limit. */
private fun share(used: Long, limit: Long): Float? = if (limit <= 0) null else used.toFloat() / limit

private fun usedOf(used: Long, limit: Long): String =
    if (limit > 0) "${bytes(used)} of ${bytes(limit)}" else "${bytes(used)}, no limit"

/** Bytes as a GB figure for the field: 5 GiB gives "5", 1.5 GiB gives "1.5". */
private fun gbText(bytes: Long): String {
    val gb = bytes / GIB
    return if (gb % 1.0 == 0.0) String.format(Locale.ROOT, "%.0f", gb)
    else String.format(Locale.ROOT, "%.2f", gb).trimEnd('0').trimEnd('.')
}

private fun mbText(mb: Int): String = if (mb > 0) mb.toString() else ""
