package com.melnozo.vpn

import kotlin.jvm.internal.Ref

/**
 * Checks that the internet works through the VPN, and switches the VPN off
 * after two failed checks in a row.
 */
internal suspend fun Recorder.checkTunnel(
    failedChecks: Ref.IntRef,
    app: MelnoZoApp,
    checking: Ref.BooleanRef
) {
    // A check that throws counts as failed, the same as one that reports not ok.
    val reply = runCatching { PhoneHealth.internet() }.getOrNull()
    when {
        // Any success resets the run of failures.
        reply?.ok == true -> failedChecks.element = 0
        // The phone has no signal at all. That is not the VPN breaking, so
        // say nothing.
        !Safety.underlyingOnline(context) -> Unit
        else -> {
            // One failed check is not enough; only two in a row switch the
            // VPN off.
            if (++failedChecks.element >= 2 && vpn.up.value && !vpn.busy.value) {
                // The count starts again, so two new failures are needed before switching off
                // again.
                failedChecks.element = 0
                Safety.switchOff(
                    app, scope, 4205,
                    "the internet does not work through it",
                    (reply?.detail ?: "The check did not finish.") +
                        " This happened twice in a row."
                )
            }
        }
    }

    // Cleared on every path so that the next check can start.
    checking.element = false
}
