package com.melnozo.vpn

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Measures the round trip to the server with a complete HTTP request every
 * 2 s and keeps the last 30 samples.
 */
class QualityMonitor(private val server: String, private val scope: CoroutineScope) {
    private var job: Job? = null
    private val _state = MutableStateFlow(QualityState())
    val state: StateFlow<QualityState> = _state

    /**
     * Calling start again while the loop is running does nothing, so there is only ever one probe
     * loop.
     */
    fun start() {
        if (job?.isActive == true) return
        _state.value = _state.value.copy(running = true)
        job = scope.launch {
            while (isActive) {
                val rtt = withContext(Dispatchers.IO) {
                    // Any timeout or exception produces a null RTT, which is recorded as a lost
                    // probe.
                    withTimeoutOrNull(1500) {
                        val t0 = System.nanoTime()
                        // The nanoTime query value makes every URL unique, so no cache can answer
                        // in place of the server.
                        val url = "$server/vpn/app/speed/ping?q=${System.nanoTime()}"
                        try {
                            val c = URL(url).openConnection() as HttpURLConnection
                            c.connectTimeout = 1500; c.readTimeout = 1500; c.useCaches = false
                            c.responseCode   // connect + send + read = one full round trip
                            c.disconnect()
                            (System.nanoTime() - t0) / 1_000_000.0
                        } catch (e: Throwable) { null }
                    }
                }
                // Only the newest 30 probes are kept. Each loop waits 2 s after its probe ends, so
                // the window covers at least 60 s.
                val probes = (_state.value.probes + Probe(System.currentTimeMillis(), rtt)).takeLast(30)
                _state.value = _state.value.copy(probes = probes)
                delay(2_000)
            }
        }
    }

    /** Whether the tunnel was up in the last [LiveStats] seen; null before the first one. */
    private var tunnelUp: Boolean? = null

    /**
     * Called with every [LiveStats] the recorder publishes. The probes only describe the path
     * they took, through the tunnel or around it, so when the tunnel goes up or down the window
     * is emptied and the verdict starts again from the new path's probes.
     */
    fun onLive(stats: LiveStats) {
        val up = stats.active
        if (tunnelUp != null && tunnelUp != up) _state.value = _state.value.copy(probes = emptyList())
        tunnelUp = up
    }

    fun stop() {
        // The running flag is cleared even if no job was active.
        job?.cancel(); job = null
        _state.value = _state.value.copy(running = false)
    }
}
