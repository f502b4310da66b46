/*
 * Walks setup from an empty phone against the local server: a typed link, an incoming VIEW intent,
 * a clipboard link, an app link and a raw config, then checks the stored server, key and config
 * and what the screen and HomeModel show. It keeps the ActivityController so newIntent can hand
 * later links to the same running activity. The last two tests call the app's helpers directly,
 * first a real PhoneHealth internet check, then plain checks of SetupLink parsing, Health timing,
 * SleepWatch, the session ledger and the Limits defaults.
 */
package com.melnozo.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * Setting the VPN up (issue 3, jobs 1–5 and 13) against the server replacement, as a new user
 * would: a typed setup link, an incoming link, the clipboard card, an app link, a raw
 * configuration, and the server state refresh. Plus the app's own small rules (SetupLink, Store,
 * Health, SleepWatch, the ledger).
 */
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    /**
     * Read on each access, since each test gets its own application.
     */
    private val app: MelnoZoApp get() = RuntimeEnvironment.getApplication() as MelnoZoApp
    /**
     * Server origin, then /vpn/setup/ and a setup id, with the PIN after the #; the id later
     * stored as pendingSetupId is this path's last part.
     */
    private val anna = "https://api.vantor.example/vpn/setup/s-anna-01#4821"

    @Before
    fun setUp() {
        // Stub.start also runs Host.prepare, which open needs because it does not go through
        // Screen.launch.
        Stub.start()
        // The clipboard card reads once per visit; each test's app starts its visits again.
        ClipboardLink.readFor = -1
        ClipboardLink.found = null
    }

    @After
    fun tearDown() = Stub.stop()

    /**
     * Kept so a test can deliver newIntent to the activity it opened.
     */
    private lateinit var controller: ActivityController<MainActivity>

    private fun open(intent: Intent? = null): Pair<MainActivity, Screen> {
        // setup drives the activity through create, start, resume and visible before the Screen
        // wraps it.
        controller = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
        return controller.get() to Screen(controller.get())
    }

    @Test
    fun typedSetupLinkSetsTheVpnUp() {
        val (activity, screen) = open()
        // With no index, type writes into the first text field on the page.
        screen.type(anna)
        screen.click("Set up")
        assertTrue(screen.texts().toString(), screen.waitFor { screen.has("Ready.") })
        assertTrue(screen.has("Anna's phone"))
        assertEquals("https://api.vantor.example", app.store.server)
        assertEquals("k-anna-7Qm2xZ", app.store.appKey)
        // The stored config is WireGuard text from the server, so it opens with its Interface
        // section.
        assertTrue(app.store.config!!.startsWith("[Interface]"))
        // The setup id stays pending after a setup link, unlike after an app link.
        assertEquals("s-anna-01", app.store.pendingSetupId)
        // The Home tab then shows the server's state.
        assertTrue(screen.waitFor { activity.model.ui.value.server?.city == "Frankfurt" })
    }

    @Test
    fun wrongPinShowsTheServersMessageAndTextThatIsNoLinkItsError() {
        val (activity, screen) = open()
        screen.type("https://api.vantor.example/vpn/setup/s-anna-01#0000")
        screen.click("Set up")
        // The server refuses this link, so the model gets an error and no config is stored.
        assertTrue(screen.waitFor { activity.model.ui.value.error != null })
        val error = activity.model.ui.value.error!!
        // The model's error text must also appear on the screen.
        assertTrue(error, screen.waitFor { screen.has(error) })
        assertNull(app.store.config)
        // The shown error is a clickable node, tapped before the next attempt is typed.
        screen.click(error)
        screen.type("hello there")
        screen.click("Set up")
        // Plain text matches none of the accepted forms, so the error names all three.
        assertTrue(screen.texts().toString(), screen.waitFor { screen.has("not a Shield setup link, app link or VPN configuration") })
    }

    @Test
    fun incomingLinkSetsUpAndASecondOneAsksFirst() {
        val (activity, screen) = open(Intent(Intent.ACTION_VIEW, Uri.parse(anna)))
        assertTrue(screen.texts().toString(), screen.waitFor { screen.has("Ready.") && screen.has("Anna's phone") })
        // The melnozo:// form of another link, once a VPN is set up: confirm first.
        val ben = "https://api.vantor.example/vpn/setup/s-ben-01#1357"
        // newIntent hands the melnozo form to the same activity, with the https link URL-encoded
        // in its link parameter.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("melnozo://setup?link=" + Uri.encode(ben))))
        // The confirmation is a dialog (its own window): answer it as its Use link button does.
        assertTrue(screen.waitFor { activity.model.linkToConfirm.value == ben })
        activity.model.confirmLink(true)
        // Confirming sets up the second device, so the stored key becomes that device's.
        assertTrue(screen.texts().toString(), screen.waitFor { app.store.appKey == "k-ben-4Rt9wL" })
        // An untrusted link changes nothing.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/vpn/setup/x#1")))
        // The untrusted host only gives an error containing was not used, and the stored key stays
        // as it was.
        assertTrue(screen.texts().toString(), screen.waitFor { activity.model.ui.value.error?.contains("was not used") == true })
        assertEquals("k-ben-4Rt9wL", app.store.appKey)
    }

    @Test
    fun clipboardLinkIsReadOncePerVisitAndCleared() {
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // visits counts foreground entries: a repeated true adds nothing, and only a false
        // followed by true starts a new visit.
        assertEquals(0, app.visits.value)
        app.setForeground(true); app.setForeground(true)
        assertEquals(1, app.visits.value)
        app.setForeground(false); app.setForeground(true)
        assertEquals(2, app.visits.value)
        // The clip is set before launch so that the card finds it on its first read.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", anna))
        // The card reads the clipboard once the window (composed by then) has focus and offers the link it holds.
        val (activity, screen) = open()
        screen.idle()
        activity.window.decorView.dispatchWindowFocusChanged(true)
        assertTrue(screen.texts().toString(), screen.waitFor { screen.has("Set up this phone") })
        // readFor holds the visit in which the clipboard was last read, which is the current one
        // here.
        assertEquals(app.visits.value, ClipboardLink.readFor)
        screen.click("Set up this phone")
        assertTrue(screen.texts().toString(), screen.waitFor { screen.has("Ready.") })
        // After setup the link must be gone from the clipboard; orEmpty makes a missing clip count
        // as cleared.
        assertFalse(clipboard.primaryClip?.getItemAt(0)?.text?.toString().orEmpty().contains("vpn/setup"))
    }

    @Test
    fun appLinkProvisionsAndRawConfigIsStoredAsIs() {
        val (activity, screen) = open()
        // An app link carries the app key after the #, with no setup id or PIN.
        screen.type("https://api.vantor.example/vpn/app#k-carla-8Hs3pV")
        screen.click("Set up")
        assertTrue(screen.texts().toString(), screen.waitFor { screen.has("Carla's phone") && app.store.config != null })
        // Only a setup link leaves a pending setup id.
        assertNull(app.store.pendingSetupId)
        // Clears the earlier note, so the next check sees the raw config's own note.
        activity.model.dismissMessages()
        // A raw configuration replaces it as is.
        val raw = "[Interface]\nPrivateKey = x\nAddress = 10.0.0.2/32\n"
        activity.model.useCode(raw)
        assertTrue(screen.waitFor { activity.model.ui.value.note?.startsWith("VPN added.") == true })
        // The raw text is stored trimmed but otherwise unchanged.
        assertEquals(raw.trim(), app.store.config)
    }

    @Test
    fun serverStateRefreshShowsAPause() {
        // Stub.edit rewrites the running server's data file and sets its modified time a second
        // ahead, so the server reads it again.
        Stub.edit { data ->
            val devices = data.getJSONArray("devices")
            (0 until devices.length()).map { devices.getJSONObject(it) }.first { it.getString("id") == "anna" }
                .put("paused", true).put("pauseMessage", "Paused by your administrator")
        }
        app.store.server = "https://api.vantor.example"
        app.store.appKey = "k-anna-7Qm2xZ"
        // A bare config is enough here; the model needs only the server and key to fetch the
        // paused state.
        app.store.config = "[Interface]\n"
        val (activity, screen) = open()
        assertTrue(screen.waitFor { activity.model.ui.value.server?.anyPause == true })
        // Switching on during a pause is refused with the server's note.
        activity.model.turnOn()
        // The refusal carries the server's note, checked by substring.
        assertTrue(screen.waitFor { activity.model.ui.value.error?.contains("paused this phone") == true })
    }

    @Test
    fun phoneHealthReachesTheInternetAndNamesTheRow() {
        // A real internet check; net.detail becomes the failure message if it is not ok.
        val net = runBlocking { PhoneHealth.internet() }
        assertTrue(net.detail, net.ok)
        val settings = PhoneHealth.read(app, false)
        // The null and false inputs leave the other rows without data; only the Internet row is
        // checked.
        val checks = PhoneHealth.checks(settings, null, net, false, null, false, Safety.Lockdown.Off)
        assertEquals(HealthLevel.Good, checks.single { it.title == "Internet" }.level)
        // A snapshot is saved and read back, and its settings must survive the round trip.
        PhoneHealth.saveSnapshot(app, HealthSnapshot(1L, settings, net.ms))
        assertEquals(settings, PhoneHealth.snapshot(app)?.settings)
    }

    @Test
    fun setupLinkHealthSleepAndLedgerRules() {
        // parse trims spaces, keeps a port in the server origin and drops the trailing slash of
        // the id; an app link or plain http gives null, and the last check passes whether a link
        // without # fails to parse or parses with no PIN.
        val link = SetupLink.parse(" https://api.vantor.example:8443/vpn/setup/abc/#1234 ")
        assertEquals(SetupLink("https://api.vantor.example:8443", "abc", "1234"), link)
        assertNull(SetupLink.parse("https://api.vantor.example/vpn/app#k"))
        assertNull(SetupLink.parse("http://api.vantor.example/vpn/setup/abc#1"))
        assertNull(SetupLink.parse("https://api.vantor.example/vpn/setup/abc")?.pin)

        // Health's rules are plain functions of the numbers given, so fixed values decide each
        // expected outcome.
        assertTrue(Health.handshakeDue(25, 1_000L, 0L))
        assertFalse(Health.handshakeDue(0, 1_000L, 2_000L))
        assertNull(Health.problem(1_000_000L, 0L, 1_000L, 0, 0, handshakeDue = false))
        assertNotNull(Health.problem(1_000_000L, 0L, 1_000L, 0, 0, handshakeDue = true))
        assertTrue(Health.unanswered(400_000L, 0L, 10_000L, 200_000L))
        assertFalse(Health.unanswered(400_000L, 0L, 300_000L, 350_000L))

        var now = 1_000L
        // SleepWatch takes a clock function, so now can be moved by hand: pass returns 0 after 1
        // s, then the whole 60 000 ms gap after the jump, and settling is true until 16 s more
        // have passed.
        val sleep = SleepWatch { now }
        assertEquals(0L, sleep.pass())
        now += 1_000; assertEquals(0L, sleep.pass())
        now += 60_000; assertEquals(60_000L, sleep.pass())
        assertTrue(sleep.settling)
        now += 16_000; assertFalse(sleep.settling)

        // A record with no end is the ledger's current session; giving it an end leaves none
        // current, and today reads the entry keyed by today's ISO date.
        val open = SessionRecord(5L)
        val ledger = LedgerState(listOf(open), mapOf(java.time.LocalDate.now().toString() to 42L))
        assertEquals(open, ledger.current)
        assertEquals(42L, ledger.today)
        assertNull(LedgerState(listOf(open.copy(end = 9L))).current)
        // The Limits defaults must equal Limits(0, 0, 80, true).
        assertEquals(Limits(0, 0, 80, true), Limits())
    }
}
