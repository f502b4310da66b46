/*
 * Draws the phone-health screens from a HealthState: a card that sums up and lists every check, a
 * restore dialog that walks through four numbered steps, and a confirmation dialog for removing
 * the app. These composables only read the state (checks, snapshot, running, restored) and never
 * change it. Every action, such as running, restoring, rechecking, fixing, uninstalling or
 * closing, goes back to the caller through a callback. CheckRow is shared by the card and the
 * restore dialog. While health.running is true, the buttons that would start another run are
 * disabled.
 */
package com.melnozo.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date

/** The phone health card: a summary chip, every check, and the run and restore buttons. */
@Composable
fun HealthCard(health: HealthState, run: () -> Unit, restore: () -> Unit, fix: (HealthFix) -> Unit) {
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("Phone health", modifier = Modifier.weight(1f))
            // These two counts pick the summary chip, and the order of the when matters. An empty
            // list shows NOT CHECKED first, and any Bad check wins over Warn. For example, one Bad
            // and three Warn checks give "1 TO FIX". Good and Info checks count toward neither, so
            // a list of only Info checks shows HEALTHY.
            val bad = health.checks.count { it.level == HealthLevel.Bad }
            val warn = health.checks.count { it.level == HealthLevel.Warn }
            when {
                health.checks.isEmpty() -> Chip("NOT CHECKED", XG.ink2, XG.slateSoft)
                bad > 0 -> Chip("$bad TO FIX", Color.White, XG.maroon)
                warn > 0 -> Chip("$warn TO LOOK AT", XG.ink, XG.indigoSoft)
                else -> Chip("HEALTHY", Color.White, XG.greenDeep)
            }
        }
        Spacer(Modifier.height(6.dp))
        // Date reads takenAt as epoch milliseconds, and the result is formatted in the device
        // locale's medium date style. With no snapshot, the text says when one will be taken
        // instead.
        val since = health.snapshot?.let {
            "Compared with how this phone was on " +
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it.takenAt)) +
                ", before MelnoZo's VPN."
        } ?: "No snapshot yet: one is taken the next time the check runs with the VPN off."
        Text(
            "Checks what can make a phone's internet slow or stop around a VPN: the internet itself, " +
                "another VPN, Private DNS, data saver, Save Data and Always-on. " + since,
            color = XG.ink2, fontSize = 13.sp,
        )
        Spacer(Modifier.height(10.dp))
        // Rows appear in the same order as health.checks, and nothing here sorts or filters them.
        for (check in health.checks) {
            CheckRow(check, fix)
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // Both buttons are disabled during a run. This label also changes, so the pressed
                // button shows progress until health.running goes false.
                BigButton(if (health.running) "Checking\u2026" else "Run the check", true, !health.running, onClick = run)
            }
            Box(Modifier.weight(1f)) {
                BigButton("Restore this phone", false, !health.running, onClick = restore)
            }
        }
    }
}

@Composable
private fun CheckRow(check: HealthCheck, fix: (HealthFix) -> Unit) {
    // Each level maps to a (tint, background) pair that colours the badge below. The when is used
    // as an expression, so it must cover every HealthLevel, and a new level must be added here and
    // in the symbol mapping.
    val (tint, bg) = when (check.level) {
        HealthLevel.Good -> XG.greenDeep to XG.greenSoft
        HealthLevel.Warn -> XG.indigo to XG.indigoSoft
        HealthLevel.Bad -> XG.maroon to XG.maroonSoft
        HealthLevel.Info -> XG.ink2 to XG.slateSoft
    }
    Row(
        Modifier.padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.size(26.dp).clip(CircleShape).background(bg),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                when (check.level) {
                    HealthLevel.Good -> "\u2713"
                    HealthLevel.Warn -> "\u2022"
                    HealthLevel.Bad -> "!"
                    HealthLevel.Info -> "i"
                },
                color = tint, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
            )
        }
        Column(Modifier.weight(1f)) {
            Text(check.title, color = XG.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(check.detail, color = XG.ink2, fontSize = 13.sp)
            // A fix is only offered while the check is not yet good.
            check.fix?.takeIf { check.level != HealthLevel.Good }?.let { f ->
                TextButton(onClick = { fix(f) }, contentPadding = PaddingValues(0.dp)) {
                    // Only SaveDataOff gets an action-style label. Every other fix reads as
                    // opening a setting. In both cases the same fix callback receives the
                    // HealthFix value.
                    Text(
                        if (f == HealthFix.SaveDataOff) "Switch Save Data off" else "Open the setting",
                        color = XG.indigo, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

@Composable
fun RestoreDialog(
    health: HealthState,
    close: () -> Unit,
    recheck: () -> Unit,
    fix: (HealthFix) -> Unit,
    uninstall: () -> Unit,
) {
    val context = LocalContext.current
    // Closing this dialog only calls close. The steps below are recomputed from health on each
    // recomposition, so they update while a recheck runs.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(onClick = recheck, enabled = !health.running) { Text("Check again") }
        },
        dismissButton = {
            TextButton(onClick = close) { Text("Close") }
        },
        title = { Text("Restore this phone") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Step 1 counts as done only from health.restored. Until then it reads as still in
                // progress, whatever the checks say.
                Step(
                    1, "MelnoZo steps back",
                    if (health.restored) "Done: the VPN is off and Save Data is off. The VPN stays off until you " +
                        "switch it on (or Android's Always-on starts it, shown below)."
                    else "Switching the VPN and Save Data off\u2026",
                    health.restored,
                )
                // Step 2 is done when no check is Warn or Bad. Because none() is true on an empty
                // list, this step also shows done before any check has run.
                Step(
                    2, "Your phone's settings",
                    "Android lets no app change these, so each opens where you change it. " +
                        if (health.snapshot != null) "They are compared with this phone before MelnoZo." else "",
                    health.checks.none { it.level == HealthLevel.Warn || it.level == HealthLevel.Bad },
                )
                // Repeats every check that is not Good, which includes Info, so each one keeps its
                // fix button inside the dialog.
                health.checks.filter { it.level != HealthLevel.Good }.forEach { CheckRow(it, fix) }
                // The spinner row follows health.running alone. The Check again button is disabled
                // for the same period.
                if (health.running) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = XG.indigo, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("Testing the internet without the VPN\u2026", color = XG.ink2, fontSize = 13.sp)
                    }
                }
                // The Internet check is found by its exact title. If that title changes, step 3
                // shows "Not tested yet." and never completes, because the done test below matches
                // the same string.
                val internet = health.checks.firstOrNull { it.title == "Internet" }
                Step(
                    3, "The internet, without the VPN",
                    internet?.detail ?: "Not tested yet.",
                    health.checks.any { it.title == "Internet" && it.level == HealthLevel.Good },
                )
                // Step 4 is never marked done. Its text comes from PhoneHealth.where, and the
                // button below opens the same NetworkReset target with the composition's context.
                Step(4, "Still not right?", PhoneHealth.where(HealthFix.NetworkReset), false)
                TextButton(onClick = { PhoneHealth.open(context, HealthFix.NetworkReset) }) {
                    Text("Open network reset")
                }
                Text(
                    "Back to how it was? You can keep MelnoZo VPN installed and switched off, or remove it completely:",
                    color = XG.ink2, fontSize = 13.sp,
                )
                // This only calls uninstall and does not close the dialog, so the caller decides
                // what is shown next.
                TextButton(onClick = uninstall) { Text("Remove MelnoZo VPN completely") }
            }
        },
    )
}

@Composable
private fun Step(number: Int, title: String, detail: String, done: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // A done step shows a tick on the done colour. Otherwise it shows its number, so the
        // number disappears once the step completes.
        Box(
            Modifier.size(24.dp).clip(CircleShape).background(if (done) XG.greenDeep else XG.indigo),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (done) "\u2713" else number.toString(),
                color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = XG.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = XG.ink2, fontSize = 13.sp)
        }
    }
}

@Composable
fun UninstallDialog(working: Boolean, close: () -> Unit, confirm: () -> Unit) {
    // The working flag drives everything here: it disables both buttons, blocks dismissal and
    // shows the spinner row. The caller must set it back to false to let the dialog close.
    AlertDialog(
        // The dialog cannot be dismissed while the removal is running.
        onDismissRequest = { if (!working) close() },
        confirmButton = {
            TextButton(onClick = confirm, enabled = !working) { Text("Remove") }
        },
        dismissButton = {
            TextButton(onClick = close, enabled = !working) { Text("Cancel") }
        },
        title = { Text("Remove MelnoZo VPN?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // These lines are fixed text, each shown with a tick whether or not removal has
                // started. They describe the steps and do not report progress.
                listOf(
                    "The VPN switches off, and auto-connect and Save Data go off.",
                    "The server removes this phone: its keys stop working everywhere.",
                    "The keys are deleted from this phone.",
                    "Android's uninstall opens: it removes the app, its files, its VPN entry, notifications and widget.",
                ).forEach { line ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("\u2713", color = XG.greenInk, fontWeight = FontWeight.Bold)
                        Text(line, color = XG.ink, fontSize = 13.sp)
                    }
                }
                Text(
                    "Your other apps, Wi-Fi and settings are not touched. If you changed Private DNS or " +
                        "Always-on yourself, Restore shows them first.",
                    color = XG.ink2, fontSize = 12.sp,
                )
                // Shown only while working, below the static explanation, so the dialog's layout
                // grows by one row during removal.
                if (working) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = XG.indigo, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("Removing\u2026", color = XG.ink2, fontSize = 13.sp)
                    }
                }
            }
        },
    )
}
