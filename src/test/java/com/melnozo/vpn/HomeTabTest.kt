package com.melnozo.vpn

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService

/**
 * The Home tab (issue 5), set up against the server replacement as Anna's phone: the banner with
 * its switch and colour cycle (jobs 6, 29), the bands that follow the recorder and the ledger
 * (job 12), the quality band (job 19), the plan band (job 18), the update card (job 27) and dark
 * mode (job 30). With -Dshot=FILE the light and dark Home tab are saved beside FILE as
 * home-light.png and home-dark.png.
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
        Stub.setUpAnna(app)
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
        // The bands pop in after a real-time delay and then animate on the looper's clock.
        Thread.sleep(700)
        repeat(10) { screen.idle(100) }
        screen.shot(File(File(at).absoluteFile.parentFile, name))
    }

    /**
     * One visit as a new user makes it (the tests of this class share one sandbox, where only the
     * first test's app is sound, so the Home tab's jobs are walked in one go).
     */
    @Test
    fun homeTabAsANewUserSeesIt() {
        // 3 GB down and 1 GB up, with a fresh handshake.
        Stub.traffic(3L shl 30, 1L shl 30)
        val screen = open()

        // Job 27 and the server's state: the update card and the exit place.
        assertTrue(screen.texts().toString(), screen.waitFor { screen.has("Update available") && screen.has("Frankfurt, DE") })
        for (text in listOf("VPN is off", "NOT PROTECTED", "DATA USE", "LIVE TRAFFIC", "CONNECTION QUALITY",
            "DATA PLAN", "2.69 GB of 20.0 GB", "Plan (GB)", "Renews on day", "MelnoZo VPN 0.15.0",
            "Faster reconnects after sleep", "Get 0.15.0", "Home", "Usage", "Limits", "More")) {
            assertTrue("$text: ${screen.texts()}", screen.has(text))
        }
        shot(screen, "home-light.png")

        // Job 29: the banner's colour changes every 2 s (a plain swap here, without GLES 3).
        fun bannerPixel(): Int {
            val title = screen.node("VPN is off").boundsInWindow
            val root = screen.activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // Just left of the title, inside the banner's padding.
            return bitmap.getPixel((title.left - 8).toInt(), title.center.y.toInt())
        }
        val first = bannerPixel()
        Thread.sleep(2_200)
        screen.idle(200)
        val second = bannerPixel()
        assertNotEquals(Integer.toHexString(first), first, second)
        // Every colour of the cycle is dark: the white text stays readable.
        assertTrue(Color.luminance(second) < 0.3f)

        // Job 6's Home view: the banner's switch turns the VPN on, and shows why it stays off.
        val switch = screen.nodes().single { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("VPN") == true }
        assertEquals("Off", switch.config[SemanticsProperties.StateDescription])
        val phone = shadowOf(screen.activity)
        fun consent(answer: Int) {
            ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
            switch.config[SemanticsActions.OnClick].action!!.invoke()
            phone.receiveResult(phone.nextStartedActivityForResult.intent, answer, null)
        }
        consent(Activity.RESULT_CANCELED)
        assertTrue(screen.texts().toString(), screen.waitFor(5) { screen.has("Android needs your permission") })
        // Strict Private DNS, found once the consent is given.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, NetworkCapabilities().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { privateDnsServerName = "dns.example" })
        consent(Activity.RESULT_OK)
        assertTrue(screen.texts().toString(), screen.waitFor(5) { screen.has("VPN is off") && screen.has("Private DNS is set to dns.example") })
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties())
        ShadowVpnService.setPrepareResult(null)
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        assertTrue(screen.texts().toString(), screen.waitFor { screen.has("VPN is on") && screen.has("PROTECTED") })
        // Job 12's Home view: the recorder's count reaches the session and today's band.
        assertTrue(screen.texts().toString(), screen.waitFor { screen.has("4.00 GB") && screen.has("SESSION") })
        assertEquals(4L shl 30, app.recorder.state.value.today)

        // Job 19: the quality band's probes to the replacement give a verdict.
        assertTrue(screen.texts().toString(), screen.waitFor(30) { screen.texts().any { it.matches(Regex("\\d+ probes?.*")) } })
        assertTrue(screen.texts().toString(), screen.has("Good connection") || screen.has("network"))

        // Job 18: the saved plan gives the forecast from the ledger's days, Remove clears it.
        val today = LocalDate.now()
        val day = minOf(today.dayOfMonth, 28)
        screen.type("5", 0)
        screen.type(day.toString(), 1)
        screen.click("Save")
        assertTrue(screen.waitFor(5) { app.store.planMb == 5 * 1024 })
        assertEquals(day, app.store.planRenewDay)
        val date = PlanForecast.runsOutOn(today, day, 4L shl 30, 5L shl 30)!!
            .format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH))
        assertTrue(screen.texts().toString(), screen.waitFor(5) { screen.has("runs out on $date") && screen.has("4.00 GB of 5.00 GB") })
        screen.click("Remove")
        assertTrue(screen.waitFor(5) { app.store.planMb == 0 && screen.has("Enter your mobile plan") })

        // A band opens its tab.
        screen.click("Limits ›")
        assertTrue(screen.texts().toString(), screen.waitFor(5) { screen.has("Turn the VPN off at a limit") })

        // Job 30: in night mode the palette turns dark on the same screens.
        RuntimeEnvironment.setQualifiers("+night")
        val night = open()
        assertTrue(XG.dark)
        assertTrue(night.waitFor { night.has("DATA PLAN") })
        shot(night, "home-dark.png")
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
}
