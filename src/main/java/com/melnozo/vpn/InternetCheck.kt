/*
 * Runs one internet probe, keeping the consecutive-failure count and an in-progress flag in
 * caller-owned Ref holders that persist across calls.
 */
package com.melnozo.vpn

import kotlin.jvm.internal.Ref

/**
 * Asks whether the internet still works through the tunnel, and switches the tunnel off after two
 * failed checks in a row.
 */
internal suspend fun Recorder.checkInternet(
    failedChecks: Ref.IntRef,
    app: MelnoZoApp,
    checking: Ref.BooleanRef,
) {
    try {
        // An exception and a reply that is not ok count alike, since both fail the check below.
        val reply = runCatching { PhoneHealth.internet() }.getOrNull()
        if (reply?.ok == true) {
            failedChecks.element = 0
        } else if (Safety.underlyingOnline(context)) {
            // A failure only counts while the network under the tunnel is online.
            failedChecks.element++
            if (failedChecks.element >= 2 && vpn.up.value && !vpn.busy.value) {
                // Resetting first means another switch-off needs two fresh failures.
                failedChecks.element = 0
                val detail = reply?.detail ?: "The check did not finish."
                Safety.switchOff(
                    app, scope, 4205,
                    "the internet does not work through it",
                    "$detail This happened twice in a row.",
                )
            }
        }
    } finally {
        // Cleared even when the check throws.
        checking.element = false
    }
}
