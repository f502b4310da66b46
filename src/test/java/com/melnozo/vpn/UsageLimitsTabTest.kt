package com.melnozo.vpn

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService

/**
 * The Usage and Limits tabs (issue 6), as Anna's phone against the server replacement: the month, the day and hour
 * bars, the server's figures and sessions, Refresh (job 14); the sites ordered blocked first and the week's protection
 * report (job 15); the monthly limit saved on the server and removed, the phone's own limits kept in the ledger and
 * the recorder stopping at them (job 17). With -Dshot=FILE the Usage and Limits tabs are saved beside FILE as usage.png
 * and limits.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UsageLimitsTabTest {
    private val app: MelnoZoApp get() = RuntimeEnvironment.getApplication() as MelnoZoApp

    @Before
    fun setUp() {
        (AndroidUiDispatcher::class.java.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
        Stub.start()
        // VPN consent given.
        ShadowVpnService.setPrepareResult(null)
        Stub.setUpAnna(app)
    }

    @After
    fun tearDown() {
        runBlocking { runCatching { app.vpn.set(false) } }
        System.clearProperty("melnozo.wg.stats")
        Stub.stop()
    }

    private fun open(tab: String): Screen {
        val screen = Screen.launch()
        screen.expect(10) { screen.has("MelnoZo VPN 0.14.0") }
        // The bottom bar's label is exactly the tab's name.
        screen.nodes().last { n ->
            n.config.contains(SemanticsActions.OnClick) &&
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == tab }
        }.config[SemanticsActions.OnClick].action!!.invoke()
        // Lets the page transition (320 ms) run, so only the tab is composed.
        screen.settle()
        screen.expect(10) { !screen.has("DATA PLAN") }
        return screen
    }

    /**
     * Waits for [what]; on failure the message lists what the screen shows then. Each step hands the state written
     * outside composition to Compose, as Compose's own global snapshot manager would: that one is process-wide and
     * stops after the first test of a JVM, which leaves later tests' screens still.
     */
    private fun Screen.expect(seconds: Int = 20, what: () -> Boolean) {
        if (!waitFor(seconds) { Snapshot.sendApplyNotifications(); what() }) throw AssertionError(texts().toString())
    }

    /** Lets 800 ms of the clock pass, handing each step's state writes to Compose (see [expect]). */
    private fun Screen.settle() = repeat(8) { idle(100); Snapshot.sendApplyNotifications() }

    /** Clicks the [index]th clickable node showing [text], in screen order, once typed text has been composed. */
    private fun Screen.clickNth(text: String, index: Int) {
        settle()
        nodes().filter { n ->
            n.config.contains(SemanticsActions.OnClick) && n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }[index].config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** With -Dshot=FILE, saves the screen beside FILE as [name]. */
    private fun Screen.shot(name: String) {
        val at = System.getProperty("shot")?.takeIf { it.isNotEmpty() } ?: return
        shot(File(File(at).absoluteFile.parentFile, name))
    }

    private fun serverState(): AppState = runBlocking { Platform.state(app.store.server!!, app.store.appKey!!) }

    @Test
    fun usageTabShowsTheMonthBarsServerFiguresAndSessions() {
        val screen = open("Usage")
        screen.expect { screen.has("SESSIONS THE SERVER SAW") }
        screen.shot("usage.png")
        for (text in listOf("THIS MONTH", "of 20.0 GB", "ADMINISTRATOR'S LIMIT", "DAYS", "HOURS", "Down", "Up",
            "THE WHOLE SERVER", "Out this month", "Through the VPN", "This phone", "Projected by the month's end",
            "Frankfurt", "NOW", "THIS PHONE'S SESSIONS")) {
            assertTrue("$text: ${screen.texts()}", screen.has(text))
        }
        // Refresh reloads the report: a new session in the data file shows up.
        val before = screen.texts().count { it.startsWith("Frankfurt") }
        Stub.edit { json ->
            json.getJSONArray("traffic").put(JSONObject().put("device", "anna").put("start", "-90m").put("end", "-80m")
                .put("down", "7MB").put("up", "1MB").put("place", "Frankfurt"))
        }
        screen.clickNth("Refresh", 0)
        screen.expect { screen.texts().count { it.startsWith("Frankfurt") } == before + 1 }
        assertTrue(screen.has("8.00 MB"))
    }

    @Test
    fun phoneSessionsAreMatchedWithTheServers() {
        Stub.traffic(60L shl 20, 4L shl 20)
        runBlocking { app.vpn.set(true) }
        val screen = open("Usage")
        screen.expect { app.recorder.state.value.current?.total == 64L shl 20 }
        // The report loads again when the tunnel changed; the open session overlaps the server's open one (72 MB).
        screen.clickNth("Refresh", 0)
        screen.expect { app.recorder.state.value.current?.matched == true }
        val current = app.recorder.state.value.current!!
        assertEquals("Frankfurt", current.place)
        screen.expect(5) { screen.has("Counted by the server") && screen.has(bytes(current.serverOut)) }
        assertTrue(screen.has("ON NOW"))
        assertTrue(screen.has("Reconnects"))
    }

    @Test
    fun sitesAreBlockedFirstThenByCountAndTheWeekIsReported() {
        val screen = open("Usage")
        screen.expect { screen.has("ads.tracker.example") && screen.has("PROTECTION THIS WEEK") }
        val order = listOf("ads.tracker.example", "phish-login.example", "news.example.org", "mail.example.com", "old.example.net")
            .map { name -> screen.texts().indexOf(name) }
        assertTrue("$order ${screen.texts()}", order.all { it >= 0 } && order == order.sorted())
        assertTrue(screen.has("BLOCKED"))
        assertTrue(screen.has("FAILED"))
        assertTrue(screen.has("Sites this phone looked up in the last 30 days."))
        // This week 17 ads and 1 threat, the week before 30 ads.
        assertTrue(screen.texts().toString(), screen.has("17 vs 30"))
        assertTrue(screen.has("1 vs 0"))
        assertTrue(screen.has("BY DAY"))
    }

    @Test
    fun monthlyLimitIsSavedOnTheServerAndRemoved() {
        val screen = open("Limits")
        screen.expect { screen.has("MONTHLY LIMIT") && screen.has("YOUR LIMIT") }
        assertTrue(screen.has("DATA USED"))
        screen.expect(10) { screen.has("None") }
        screen.shot("limits.png")
        // The first text field is the monthly limit in GB.
        screen.type("5", 0)
        screen.clickNth("Save", 0)
        screen.expect { screen.has("5.00 GB") }
        assertEquals(5L shl 30, serverState().appQuotaBytes)
        screen.click("Remove")
        screen.expect { screen.has("None") && !screen.has("5.00 GB") }
        assertEquals(null, serverState().appQuotaBytes)
    }

    @Test
    fun localLimitsAreKeptAndTheRecorderStopsAtThem() {
        val screen = open("Limits")
        screen.expect { screen.has("THIS PHONE'S LIMITS") }
        screen.type("10", 1)
        screen.type("500", 2)
        screen.type("90", 3)
        screen.clickNth("Save", 1)
        screen.expect(5) { app.recorder.state.value.limits == Limits(10, 500, 90, true) }
        // A 64 MB session passes the 10 MB session limit: the recorder switches the VPN off.
        Stub.traffic(60L shl 20, 4L shl 20)
        runBlocking { app.vpn.set(true) }
        screen.expect { app.recorder.state.value.sessions.firstOrNull()?.reason == "Session limit reached" }
        screen.expect(5) { !app.vpn.up.value }
    }
}
