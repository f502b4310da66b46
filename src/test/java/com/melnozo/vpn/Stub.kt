package com.melnozo.vpn

import com.wireguard.crypto.KeyPair
import java.io.File
import java.net.Socket
import org.json.JSONObject

/**
 * Runs the platform server replacement (stubs/server/server.py) on port 443 for the tests, fresh for each test, with a
 * copy of stubs/server/example.json that a test may edit while it runs. The JVM reaches it through the hosts
 * file and trust store that surefire's argLine names.
 */
object Stub {
    private val dir = File(System.getProperty("melnozo.stub", "target/stub"))
    val data = File(dir, "platform.json")
    private var process: Process? = null

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
    }

    /** Starts the server on a fresh copy of the test data, changed by [edit]. */
    fun start(edit: (JSONObject) -> Unit = {}) {
        // Tests that run the server show the app.
        Host.prepare()
        stop()
        val json = JSONObject(File("stubs/server/example.json").readText())
        edit(json)
        data.writeText(json.toString(2))
        process = ProcessBuilder("python3", "stubs/server/server.py", "--data", data.path, "--dir", dir.path)
            .redirectErrorStream(true).redirectOutput(File(dir, "server.log")).start()
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", 443).close() }.isSuccess) return
            Thread.sleep(100)
        }
        error("The server replacement did not start: " + File(dir, "server.log").readText())
    }

    /** Changes the data file; the server reads it again. */
    fun edit(change: (JSONObject) -> Unit) {
        val json = JSONObject(data.readText())
        change(json)
        data.writeText(json.toString(2))
        data.setLastModified(System.currentTimeMillis() + 1000)
    }

    /** Makes [app] a phone already set up as the data's "anna" device (server, app key, a WireGuard config). */
    fun setUpAnna(app: MelnoZoApp) {
        app.store.server = "https://api.vantor.example"
        app.store.appKey = "k-anna-7Qm2xZ"
        app.store.config = "[Interface]\nPrivateKey = ${KeyPair().privateKey.toBase64()}\nAddress = 10.66.66.2/32\n" +
            "DNS = 10.66.66.1\n[Peer]\nPublicKey = ${KeyPair().publicKey.toBase64()}\nAllowedIPs = 0.0.0.0/0\n" +
            "Endpoint = 127.0.0.1:51820\n"
    }

    /** Has the engine stand-in count [rx] bytes down and [tx] up, with a fresh handshake (its -Dmelnozo.wg.stats file). */
    fun traffic(rx: Long, tx: Long) {
        val stats = File.createTempFile("wgstats", ".txt").apply { deleteOnExit() }
        stats.writeText("$rx $tx ${System.currentTimeMillis()}\n")
        System.setProperty("melnozo.wg.stats", stats.path)
    }

    fun stop() {
        process?.let { it.destroy(); it.waitFor() }
        process = null
    }
}
