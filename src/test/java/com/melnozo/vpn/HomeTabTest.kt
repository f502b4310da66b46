package com.melnozo.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.melnozo.vpn.vaporize.VaporizeState
import com.wireguard.crypto.KeyPair
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService

/**
 * The Home tab (issue 5), set up against the server replacement as Anna's phone: the banner with
 * the switch and its colour cycle (jobs 6, 29), the bands that follow the recorder and the ledger
 * (job 12), the quality band (job 19), the plan band (job 18), the update card (job 27), the
 * ready checklist (job 28) and dark mode (job 30). With -Dshot=FILE the light and dark Home tab
 * are saved beside FILE as home-light.png and home-dark.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Tall enough for the whole Home tab, so nothing is clipped off the window.
@Config(qualifiers = "w400dp-h1700dp")
class HomeTabTest {
    private val app: MelnoZoApp get() = RuntimeEnvironment.getApplication() as MelnoZoApp

    @Before
    fun setUp() {
        Stub.start()
        app.store.server = "https://api.vantor.example"
        app.store.appKey = "k-anna-7Qm2xZ"
        app.store.config = "[Interface]\nPrivateKey = ${KeyPair().privateKey.toBase64()}\nAddress = 10.66.66.2/32\n" +
            "[Peer]\nPublicKey = ${KeyPair().publicKey.toBase64()}\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n"
        // The person already allowed the VPN connection.
        ShadowVpnService.setPrepareResult(null)
        // Connections kept alive to the previous test's server are dead: use them up before the app starts.
        repeat(3) { runCatching { runBlocking { Platform.state(app.store.server!!, app.store.appKey!!) } } }
    }

    @After
    fun tearDown() {
        runBlocking { runCatching { app.vpn.set(false) } }
        System.clearProperty("melnozo.wg.stats")
        ShadowVpnService.reset()
        Stub.stop()
    }

    private fun open(): Screen = Screen.launch()

    private fun shot(screen: Screen, name: String) {
        val at = System.getProperty("shot")?.takeIf { it.isNotEmpty() } ?: return
        screen.shot(File(File(at).absoluteFile.parentFile, name))
    }

    @Test
    fun homeShowsTheBannerBandsAndTheServersOffer() {
        val screen = open()
        assertTrue(screen.texts().toString(), screen.waitFor { screen.has("Update available") && screen.has("Frankfurt, DE") })
        for (text in listOf("VPN is off", "NOT PROTECTED", "DATA USE", "LIVE TRAFFIC", "CONNECTION QUALITY",
            "DATA PLAN", "2.69 GB of 20.0 GB", "Plan (GB)", "Renews on day", "MelnoZo VPN 0.15.0", "Faster reconnects after sleep",
            "Get 0.15.0", "Home", "Usage", "Limits", "More")) {
            assertTrue("$text: ${screen.texts()}", screen.has(text))
        }
        // The switch is the banner's, off.
        val switch = screen.nodes().single { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("VPN") == true }
        assertEquals("Off", switch.config[SemanticsProperties.StateDescription])
        // A band opens its tab.
        screen.click("Limits ›")
        assertTrue(screen.texts().toString(), screen.waitFor(5) { screen.has("Turn the VPN off at a limit") })
    }

    @Test
    fun switchTurnsTheVpnOnAndTheBandsFollowTheRecorder() {
        val stats = File.createTempFile("wgstats", ".txt").apply { deleteOnExit() }
        // 3 GB down and 1 GB up, with a fresh handshake.
        stats.writeText("${3L shl 30} ${1L shl 30} ${System.currentTimeMillis()}\n")
        System.setProperty("melnozo.wg.stats", stats.path)
        val screen = open()
        val switch = screen.nodes().single { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("VPN") == true }
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        assertTrue(screen.texts().toString(), screen.waitFor { screen.has("VPN is on") && screen.has("PROTECTED") })
        // The recorder counted the tunnel's bytes into the session and today's total.
        assertTrue(screen.texts().toString(), screen.waitFor { screen.has("4.00 GB") })
        assertEquals(4L shl 30, app.recorder.state.value.today)
        assertTrue(screen.has("SESSION"))
        assertTrue(screen.has("This phone"))
    }

    @Test
    fun qualityBandGivesAVerdictFromProbesToTheServer() {
        val screen = open()
        runBlocking { app.vpn.set(true) }
        // Probes every 2 s: the band shows their count and a verdict once some came back.
        assertTrue(screen.texts().toString(), screen.waitFor(30) { screen.texts().any { it.matches(Regex("\\d+ probes.*")) } })
        assertFalse(screen.has("Measuring…"))
        assertTrue(screen.texts().toString(), screen.has("Good connection") || screen.has("network"))
        assertTrue(screen.has("Jitter"))
    }

    @Test
    fun qualityMonitorStartsAgainWhenTheTunnelChanges() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Nothing listens on port 9: every probe is lost at once.
        val monitor = QualityMonitor("http://127.0.0.1:9", scope)
        monitor.start()
        try {
            runBlocking { repeat(50) { if (monitor.state.value.probes.isEmpty()) delay(100) } }
            assertTrue(monitor.state.value.probes.isNotEmpty())
            assertEquals(100.0, monitor.state.value.lossPercent, 0.0)
            monitor.onLive(LiveStats(active = false))
            monitor.onLive(LiveStats(active = false, rx = 5))
            assertTrue(monitor.state.value.probes.isNotEmpty())
            // The tunnel came up: the old path's probes are dropped.
            monitor.onLive(LiveStats(active = true))
            assertTrue(monitor.state.value.probes.isEmpty())
            assertEquals("Measuring…", monitor.state.value.verdict)
        } finally {
            monitor.stop()
            scope.cancel()
        }
        assertFalse(monitor.state.value.running)
    }

    @Test
    fun planBandSavesThePlanAndForecastsTheRunOut() {
        val stats = File.createTempFile("wgstats", ".txt").apply { deleteOnExit() }
        stats.writeText("${3L shl 30} ${1L shl 30} ${System.currentTimeMillis()}\n")
        System.setProperty("melnozo.wg.stats", stats.path)
        runBlocking { app.vpn.set(true) }
        val screen = open()
        assertTrue(screen.waitFor { app.recorder.state.value.today == 4L shl 30 })
        val today = LocalDate.now()
        val day = minOf(today.dayOfMonth, 28)
        assertTrue(screen.has("Enter your mobile plan"))
        // The plan fields are the Home tab's only text fields.
        screen.type("5", 0)
        screen.type(day.toString(), 1)
        screen.click("Save")
        assertTrue(screen.waitFor(5) { app.store.planMb == 5 * 1024 })
        assertEquals(day, app.store.planRenewDay)
        val runsOut = PlanForecast.runsOutOn(today, day, 4L shl 30, 5L shl 30)
        assertNotNull(runsOut)
        val date = runsOut!!.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH))
        assertTrue(screen.texts().toString(), screen.waitFor(5) { screen.has("runs out on $date") })
        assertTrue(screen.has("4.00 GB of 5.00 GB"))
        // Remove clears it.
        screen.click("Remove")
        assertTrue(screen.waitFor(5) { app.store.planMb == 0 && screen.has("Enter your mobile plan") })
    }

    @Test
    fun bannerColourChangesEvery2sWithAPlainSwapHere() {
        val screen = open()
        screen.waitFor(5) { screen.has("VPN is off") }
        fun bannerPixel(): Int {
            val title = screen.nodes().last { n ->
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "VPN is off" }
            }.boundsInWindow
            val root = screen.activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // Just left of the title, inside the banner's padding.
            return bitmap.getPixel((title.left - 8).toInt().coerceAtLeast(0), title.center.y.toInt())
        }
        val first = bannerPixel()
        Thread.sleep(2_200)
        screen.idle(200)
        val second = bannerPixel()
        assertNotEquals(Integer.toHexString(first), first, second)
        // The banner's colour is one of the cycle's dark gradients: white text stays readable.
        assertTrue(Color.luminance(second) < 0.3f)
    }

    @Test
    fun cycleSwapsPlainlyWithoutTheEffect() = runBlocking {
        val index = mutableIntStateOf(0)
        val dust = mutableStateOf(true)
        val job = launch { cycleTopBanner(null, app, VaporizeState(), index, dust) }
        delay(4_300)
        job.cancel()
        assertEquals(2, index.intValue)
        assertFalse(dust.value)
    }

    @Test
    @Config(qualifiers = "+night")
    fun darkModeReachesTheHomeTab() {
        val screen = open()
        assertTrue(XG.dark)
        assertTrue(screen.waitFor { screen.has("DATA PLAN") && screen.has("Frankfurt, DE") })
        shot(screen, "home-dark.png")
    }

    @Test
    fun lightModeHomeTab() {
        val screen = open()
        assertFalse(XG.dark)
        assertTrue(screen.waitFor { screen.has("DATA PLAN") && screen.has("Frankfurt, DE") })
        shot(screen, "home-light.png")
    }
}
