/*
 * Runs a speed test and streams each progress state into the UI. When both directions complete, it
 * stores a timestamped result in the speed history.
 */
package com.melnozo.vpn

import kotlinx.coroutines.flow.update

/** Runs a speed test, streaming progress into the UI and recording finished results. */
internal suspend fun HomeModel.runSpeedTestBody(server: String, key: String) {
    try {
        val result = SpeedTest(server, key).run { st -> _ui.update { it.copy(speed = st) } }
        val down = result.down
        val up = result.up
        // A result missing download or upload is dropped, and a missing ping or jitter is stored
        // as 0.0.
        if (down != null && up != null) {
            _speeds.value = speedHistory.add(
                SpeedResult(
                    System.currentTimeMillis(),
                    down,
                    up,
                    result.ping ?: 0.0,
                    result.jitter ?: 0.0,
                    result.viaVpn,
                )
            )
        }
    } catch (e: Exception) {
        val why = e.message ?: "no connection"
        // Starts from a default SpeedState if no progress arrived yet, so the error still shows.
        _ui.update { it.copy(speed = (it.speed ?: SpeedState()).copy(busy = false, error = "The test stopped: $why. Try again.")) }
    }
}
