package com.melnozo.vpn

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Speed test against the server: ping, download and upload, reported
 * progressively. The server tells whether the traffic went through the VPN.
 *
 * Throughput uses parallel streams, a 1-second warmup that is discarded, an
 * 8-second window and quarter-second sampling for live progress.
 */
class SpeedTest(private val server: String, private val key: String) {

    /** Runs the full test, reporting progressive state via [report]. */
    suspend fun run(report: (SpeedState) -> Unit): SpeedState = withContext(Dispatchers.IO) {
        var s = SpeedState(status = "Starting…", busy = true)
        report(s)

        val start = post("$server/vpn/app/speed/start", JSONObject().put("key", key))
        if (!start.optBoolean("ok")) {
            // Stops before any measurement when the server rejects the key.
            throw PlatformException("This phone's app key is no longer valid. Open a new app link.")
        }
        // Encoded because the token goes into the query string of later requests.
        val token = URLEncoder.encode(start.getString("token"), "UTF-8")
        val viaVpn = start.optBoolean("viaVpn")
        s = s.copy(viaVpn = viaVpn, status = "Measuring ping…")
        report(s)

        // Latency: median of the round trips, reported live as samples complete.
        val rtts = mutableListOf<Double>()
        repeat(14) { i ->
            val t0 = System.nanoTime()
            get("$server/vpn/app/speed/ping?n=$i").use { }
            // The first two round trips are dropped, leaving 12. The median is then index 6 of the
            // sorted list, the upper of the two middle values.
            if (i >= 2) rtts.add((System.nanoTime() - t0) / 1e6) // skip warmup
            val sorted = rtts.sorted()
            // While no sample is kept yet (i = 0 and 1), progress shows 0.0.
            report(s.copy(progress = sorted.getOrElse(sorted.size / 2) { 0.0 }))
        }
        val ping = rtts.sorted()[rtts.size / 2]
        // Uses arrival order, not sorted order: the mean change between consecutive round trips.
        val jitter = rtts.zipWithNext { a, b -> abs(a - b) }.average()
        s = s.copy(ping = ping, jitter = jitter, status = "Downloading…", progress = 0.0)
        report(s)

        // Download: parallel streams of repeated requests until the window ends;
        // live rate = bytes/elapsed.
        val down = measure(onLive = { d -> report(s.copy(progress = d)) }) { bytes, stopped ->
            while (!stopped()) {
                val conn = URL("$server/vpn/app/speed/down?bytes=$BYTES&t=$token")
                    .openConnection() as HttpURLConnection
                try {
                    conn.useCaches = false
                    conn.inputStream.use { stream ->
                        val buf = ByteArray(65_536)
                        while (!stopped()) {
                            val n = stream.read(buf)
                            if (n < 0) break
                            bytes.addAndGet(n.toLong())
                        }
                    }
                } finally {
                    conn.disconnect()
                }
            }
        }
        s = s.copy(down = down)
        report(s.copy(progress = down))

        // Upload: a random payload posted repeatedly in 64 KiB chunks.
        s = s.copy(status = "Uploading…", progress = 0.0)
        report(s)
        // One shared payload that streams only read. Random bytes stay full size under any
        // compression on the path.
        val payload = ByteArray(UP_BYTES).also { SecureRandom().nextBytes(it) }
        val up = measure(onLive = { d -> report(s.copy(progress = d)) }) { bytes, stopped ->
            while (!stopped()) {
                val conn = URL("$server/vpn/app/speed/up?t=$token").openConnection() as HttpURLConnection
                try {
                    try {
                        conn.requestMethod = "POST"
                        conn.doOutput = true
                        conn.setFixedLengthStreamingMode(payload.size)
                        conn.setRequestProperty("Content-Type", "application/octet-stream")
                        conn.outputStream.use { out ->
                            var off = 0
                            // Stopping here leaves the fixed-length body short. The IOException
                            // that follows is swallowed below.
                            while (off < payload.size && !stopped()) {
                                val len = minOf(65_536, payload.size - off)
                                out.write(payload, off, len)
                                off += len
                                bytes.addAndGet(len.toLong())
                            }
                        }
                        // After the window, the response is not awaited; the connection is dropped
                        // instead.
                        if (!stopped()) conn.inputStream.use { it.readBytes() }
                    } catch (e: IOException) {
                        // Errors caused by stopping mid-request are expected.
                        if (!stopped()) throw e
                    }
                } finally {
                    conn.disconnect()
                }
            }
        }
        s = s.copy(
            up = up,
            busy = false,
            status = if (viaVpn) "Done: speed through the VPN." else "Done: speed without the VPN (it is off).",
        )
        report(s)

        // Best-effort report of the result; failures are ignored.
        runCatching {
            post(
                "$server/vpn/app/speed/result",
                JSONObject().put("key", key).put("down", s.down).put("up", s.up)
                    .put("ping", s.ping).put("jitter", s.jitter).put("viaVpn", viaVpn),
            )
        }
        s
    }

    /**
     * Parallel-stream throughput in Mbps: samples 4 times/sec, takes a sample
     * after a 1 s warmup and divides the bytes moved since then by the time
     * elapsed since then. If that sample is not more than 0.5 s before the end,
     * the whole run is used instead.
     */
    private suspend fun measure(
        onLive: (Double) -> Unit,
        stream: suspend (bytes: AtomicLong, stopped: () -> Boolean) -> Unit,
    ): Double = coroutineScope {
        val bytes = AtomicLong(0)
        val t0 = System.nanoTime()
        fun elapsed() = (System.nanoTime() - t0) / 1e9
        // Also true once this scope is cancelled. Streams poll it only between reads and writes,
        // so a blocked read delays their exit.
        val stopped = { elapsed() > WINDOW_S || !isActive }
        val jobs = List(THREADS) {
            async(Dispatchers.IO) {
                runCatching { stream(bytes, stopped) } // a failed stream just drops out; survivors carry the test
            }
        }

        var warm: Pair<Double, Long>? = null
        var lastT = 0.0
        var lastC = 0L
        // Also ends early when every stream has finished, for example when all of them failed.
        while (jobs.any { it.isActive } && !stopped()) {
            delay(250) // sample four times a second
            val t = elapsed()
            val c = bytes.get()
            if (warm == null && t >= WARMUP_S) warm = t to c
            // Rate over the last interval only. Example: 3,125,000 bytes in 0.25 s is 100 Mbps.
            // The 1e-3 floor avoids dividing by zero.
            onLive((c - lastC) * 8L / (t - lastT).coerceAtLeast(1e-3) / 1e6)
            lastT = t
            lastC = c
        }
        jobs.awaitAll()
        val t = elapsed()
        // Falls back to the whole run when no warmup sample was taken or it lies 0.5 s or less
        // before the end. Example: warm at 1.0 s with 12,500,000 bytes and 100,000,000 bytes at
        // 8.0 s gives 87,500,000 × 8 / 7.0 / 1e6 = 100 Mbps.
        val base = warm?.takeIf { t - it.first > 0.5 } ?: (0.0 to 0L)
        (bytes.get() - base.second) * 8L / (t - base.first).coerceAtLeast(1e-3) / 1e6
    }

    private fun get(url: String): InputStream {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.useCaches = false
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        return conn.inputStream
    }

    private fun post(url: String, body: JSONObject): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            JSONObject(conn.inputStream.bufferedReader().readText())
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        const val THREADS = 4
        /**
         * 25 MiB per request; a stream issues a new one whenever a request ends before the window
         * does.
         */
        const val BYTES = 25 * 1_048_576          // per download request
        const val UP_BYTES = 4 * 1_048_576        // per upload request
        const val WINDOW_S = 8.0
        const val WARMUP_S = 1.0
    }
}
