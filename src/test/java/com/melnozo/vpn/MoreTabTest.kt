/*
 * Drives the More tab end to end in Robolectric against the local Python server that Stub runs,
 * with the app already holding a device's server, key and WireGuard config. Each test launches
 * MainActivity through Screen, taps nodes by their text, and then checks three places: the
 * screen's semantics texts, the app's Store and HomeModel flows, and the server's in-memory state
 * read over HTTPS. Dialogs are windows of their own, so they are read and tapped through
 * Screen.dialogs rather than the main tree. setUp must start the server and fill the store before
 * any test launches the activity.
 */
package com.melnozo.vpn

import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.wireguard.config.Config
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The More tab (issue 7), as Anna's phone against the server replacement: the speed test with its progress, history,
 * Clear and the SPEED_TEST command (job 20); the leak test (21); phone health and Restore (22); diagnostics (23); the
 * protection toggles (16); bypass apps restarting a running VPN (24); lock, notification and alert settings through
 * the guard (7, 11, 25); a new setup link; Remove and Uninstall (26).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MoreTabTest {
    /**
     * Read on each access because Robolectric gives every test its own application; the cast
     * throws if that application is not a MelnoZoApp.
     */
    private val app: MelnoZoApp get() = RuntimeEnvironment.getApplication() as MelnoZoApp
    /**
     * Assigned by start; helpers that read it before start throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var screen: Screen
    /**
     * Cast each time from the current screen, so it always follows the activity of this test's
     * launch.
     */
    private val activity: MainActivity get() = screen.activity as MainActivity

    @Before
    fun setUp() {
        // Stub.start writes a fresh data file, starts the server and also runs Host.prepare;
        // setUpAnna then stores the server, key and a config with random keys, so the app opens
        // past setup.
        Stub.start()
        Stub.setUpAnna(app)
        // Set before any launch because the diagnostics test expects this name inside the uploaded
        // report.
        app.store.deviceName = "Anna's phone"
    }

    @After
    fun tearDown() {
        // runCatching keeps a failed or needless switch-off from skipping Stub.stop, so the server
        // process is still destroyed.
        runBlocking { runCatching { app.vpn.set(false) } }
        Stub.stop()
    }

    private fun has(text: String) = screen.has(text)
    private fun texts() = screen.texts()
    /**
     * Polls real time and the looper clock and returns false on timeout rather than throwing, so
     * each call sits inside assertTrue.
     */
    private fun waitFor(seconds: Int = 20, what: () -> Boolean) = screen.waitFor(seconds, what)

    private fun start(intent: Intent? = null) {
        screen = Screen.launch(intent)
        // The version line appears once the first frame is composed; waiting for it lets later
        // clicks find the tree.
        assertTrue(waitFor(10) { has("MelnoZo VPN 0.14.0") })
    }

    /** Starts the app and taps More in the bottom bar. */
    private fun openMore() {
        start()
        screen.click("More")
        // Lets the page transition (320 ms) finish, so only the More tab is composed.
        screen.idle(1000)
        // The current texts are passed as the message, so a failed wait prints what the screen did
        // show.
        assertTrue(texts().toString(), waitFor(10) { has("Run the speed test") })
    }

    /**
     * Unlike Screen's own texts, this reads only the Text property, not editable text or content
     * descriptions.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    /**
     * Matches by substring in any node of any shown dialog.
     */
    private fun dialogHas(text: String) = screen.dialogs().any { n -> n.texts().any { it.contains(text) } }

    /** Taps the dialog's clickable node showing [text]. */
    private fun dialogClick(text: String) {
        // last takes the final match in the flattened dialog nodes, so later dialogs and child
        // nodes win over earlier ones; with no match it throws NoSuchElementException.
        screen.dialogs().last { n -> n.config.contains(SemanticsActions.OnClick) && n.texts().any { it.contains(text) } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // The idle lets the click's state change compose before the caller checks again.
        screen.idle()
    }

    /** What the server replacement keeps in memory. */
    private fun stubState(): JSONObject =
        JSONObject(URL("https://api.vantor.example/stub/state").openStream().bufferedReader().readText())

    /**
     * Asks the server through the app's own Platform client with the stored server and key; the !!
     * throw if the phone has no server or key.
     */
    private fun serverState(): AppState = runBlocking { Platform.state(app.store.server!!, app.store.appKey!!) }

    /** Confirms [button]'s dialog titled [title]; the phone is back at setup and the server dropped its key. */
    private fun removeThrough(button: String, title: String) {
        openMore()
        screen.click(button)
        assertTrue(waitFor(5) { dialogHas(title) })
        dialogClick("Remove")
        // Both buttons must end on the setup page, which shows the stored settings were wiped.
        assertTrue(texts().toString(), waitFor { has("Set up your VPN") })
        assertFalse(app.store.isSetUp())
        // removedKeys is a JSON array, so it is scanned by index for the key that setUp stored.
        val removed = stubState().getJSONArray("removedKeys")
        assertTrue((0 until removed.length()).any { removed.getString(it) == "k-anna-7Qm2xZ" })
    }

    // ---- the cards ----

    @Test
    fun speedTestShowsProgressStoresTheResultAndClearClearsIt() {
        openMore()
        screen.click("Run the speed test")
        // The 30 s wait covers the test's start-up; Downloading and Testing… show only while the
        // run is in progress.
        assertTrue(texts().toString(), waitFor(30) { has("Downloading") })
        assertTrue(has("Testing\u2026"))
        // With the VPN off the result is filed as without the VPN, and a single run gives an
        // average of one test.
        assertTrue(texts().toString(), waitFor(60) { has("Average of 1 test") })
        assertTrue(has("Done: speed without the VPN (it is off)."))
        assertTrue(has("WITHOUT THE VPN"))
        // The result must land in the phone's SpeedHistory and in the server's speedResults; the
        // model's speeds list is checked after Clear.
        assertEquals(1, SpeedHistory(app).load().size)
        assertEquals(1, stubState().getJSONArray("speedResults").length())
        // Clear asks first; Cancel keeps the history.
        screen.click("Clear")
        assertTrue(waitFor(5) { dialogHas("Clear the speed test history?") })
        dialogClick("Cancel")
        assertTrue(has("Average of 1 test"))
        screen.click("Clear")
        assertTrue(waitFor(5) { dialogHas("Clear the speed test history?") })
        dialogClick("Clear")
        // Cancel left the history, so only the second Clear may remove the average line.
        assertTrue(texts().toString(), waitFor(5) { !has("Average of") })
        assertTrue(SpeedHistory(app).load().isEmpty())
        assertTrue(activity.model.speeds.value.isEmpty())
    }

    @Test
    fun speedTestCommandOpensTheMoreTabAndRunsTheTest() {
        // actionIntent builds a launch intent with the speed test action; no click follows, so the
        // app itself must open More and start the test.
        start(MainActivity.actionIntent(app, "com.melnozo.vpn.action.SPEED_TEST"))
        // Either text is accepted because the run may already have started by the first look.
        assertTrue(texts().toString(), waitFor(10) { has("Run the speed test") || has("Testing\u2026") })
        assertTrue(texts().toString(), waitFor(60) { has("Average of 1 test") })
        assertEquals(1, SpeedHistory(app).load().size)
    }

    @Test
    fun leakTestListsItsChecks() {
        openMore()
        screen.click("Run the leak test")
        // Checked appears only once the result is shown, after which each check's name is looked
        // for.
        assertTrue(texts().toString(), waitFor { has("Checked ") })
        for (name in listOf("Route", "Exit address", "DNS", "IPv6")) assertTrue("$name: ${texts()}", has(name))
        // The VPN is off, so the request reached the server outside the tunnel.
        assertTrue(has("LEAK"))
        assertTrue(has("This request reached the server outside the tunnel"))
    }

    @Test
    fun healthCheckListsItsRowsAndRestoreWalksItsSteps() {
        openMore()
        screen.click("Run the check")
        // Waits until the model holds checks and no row on screen still reads NOT CHECKED.
        assertTrue(texts().toString(), waitFor { activity.model.health.value.checks.isNotEmpty() && !has("NOT CHECKED") })
        val titles = activity.model.health.value.checks.map { it.title }
        assertTrue(titles.toString(), "Internet" in titles)
        // Each title the model holds must also be on screen.
        for (title in titles) assertTrue("$title: ${texts()}", has(title))
        screen.click("Restore this phone")
        // The dialog's result line is awaited first; the step names are then checked in the same
        // dialog.
        assertTrue(waitFor { dialogHas("Done: the VPN is off and Save Data is off.") })
        for (step in listOf("MelnoZo steps back", "Your phone's settings", "The internet, without the VPN", "Still not right?")) {
            assertTrue(step, dialogHas(step))
        }
        // The model records that Restore ran, apart from what the dialog shows.
        assertTrue(activity.model.health.value.restored)
        dialogClick("Close")
        // After Close the dialog's nodes must be gone from the shown dialogs.
        assertFalse(dialogHas("MelnoZo steps back"))
    }

    @Test
    fun diagnosticsReachTheServerAndItsReplyShows() {
        openMore()
        // The note is the tab's first text field.
        screen.type("Slow in the evening", 0)
        screen.click("Send diagnostics")
        // The reply text comes back on the tab once the server accepted the upload.
        assertTrue(texts().toString(), waitFor { has("Sent to your administrator (report 1).") })
        // The server keeps each upload with its note and the report text.
        val sent = stubState().getJSONArray("diagnostics").getJSONObject(0)
        assertEquals("Slow in the evening", sent.getString("note"))
        assertTrue(sent.getString("report").contains("Device: Anna's phone"))
    }

    @Test
    fun protectionTogglesChangeTheServerState() {
        openMore()
        assertTrue(texts().toString(), waitFor { has("Block ads") })
        // Both start on in the server data; each click must flip one setting on the server and
        // leave the other as it was.
        assertTrue(serverState().blockAds && serverState().blockThreats)
        screen.click("Block ads")
        assertTrue(waitFor { !serverState().blockAds })
        assertTrue(serverState().blockThreats)
        // The model's copy of the server state follows after a refresh, so it gets its own wait.
        assertTrue(waitFor(5) { activity.model.ui.value.server?.blockAds == false })
        screen.click("Block dangerous sites")
        assertTrue(waitFor { !serverState().blockThreats })
        assertTrue(waitFor(5) { activity.model.ui.value.server?.blockThreats == false })
    }

    @Test
    fun bypassAppsAreSavedAndTheRunningVpnRestartsWithoutThem() {
        // One launchable app besides this one.
        val pkg = "com.example.maps"
        // The shadow package manager knows only what the test installs; the resolve info makes
        // Maps answer a MAIN plus LAUNCHER query.
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Maps"; name = "Maps" }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                activityInfo = android.content.pm.ActivityInfo().apply {
                    packageName = pkg; name = "$pkg.Main"; applicationInfo = info
                }
            },
        )
        // The VPN is brought up before the tab opens, so saving the list has to restart a running
        // tunnel.
        runBlocking { app.vpn.set(true) }
        openMore()
        assertTrue(has("Every app goes through the VPN."))
        screen.click("Choose apps")
        assertTrue(waitFor(10) { dialogHas("Apps that bypass the VPN") && dialogHas("Maps") })
        // Tapping Maps marks it in the list; Save then stores the chosen packages.
        dialogClick("Maps")
        dialogClick("Save")
        assertTrue(waitFor(5) { app.store.bypassApps == setOf(pkg) })
        assertTrue(texts().toString(), waitFor { has("The VPN restarted with the new bypass list.") })
        assertTrue(has("These apps go around the VPN: Maps."))
        // The VPN must be up again after the restart, not left off.
        assertTrue(app.vpn.up.value)
        // The engine (the stand-in) now runs a config that leaves the app out.
        val backend = VpnController::class.java.getDeclaredField("backend").apply { isAccessible = true }.get(app.vpn)
        val config = backend.javaClass.getDeclaredField("currentConfig").apply { isAccessible = true }.get(backend) as Config
        // excludedApplications is the WireGuard interface setting that lists packages kept out of
        // the tunnel.
        assertEquals(setOf(pkg), config.`interface`.excludedApplications)
    }

    @Test
    fun lockNotificationAndAlertSettingsAreKeptAndGoThroughTheGuard() {
        // Settings are locked, and the phone has a secure lock screen: the guard asks first, and nothing changes
        // until the person confirms.
        app.store.lockLevel = 1
        openMore()
        // Called after openMore because it also shadows the activity's KeyguardManager, which
        // exists only once launched.
        secure(true)
        screen.click("Connection alerts")
        // The click changed nothing: the guard asked, and no confirmation comes.
        assertTrue(app.store.connectionAlerts)
        screen.click("Off")
        // Off is the lock option; with the guard holding it, lockLevel stays 1.
        assertEquals(1, app.store.lockLevel)
        // Without a secure lock screen there is nothing to confirm against: the changes go through and are kept.
        secure(false)
        screen.click("Off")
        // The store and the model's prefs must agree on the new level.
        assertEquals(0, app.store.lockLevel)
        assertEquals(0, activity.model.prefs.value.lockLevel)
        screen.click("Status notification")
        assertFalse(app.store.statusNotification)
        screen.click("Threat alerts")
        assertFalse(app.store.threatAlerts)
        // Each toggle flips only its own setting; connectionAlerts stays as it started.
        assertTrue(app.store.connectionAlerts)
        screen.click("Settings and off")
        assertEquals(2, app.store.lockLevel)
        // Prefs must equal status notification off, lock level 2, the auto-connect values as
        // stored and threat alerts off.
        assertEquals(HomeModel.Prefs(false, 2, app.store.autoConnect, app.store.autoOnMobile, app.store.trustedWifi,
            threatAlerts = false), activity.model.prefs.value)
    }

    private fun secure(on: Boolean) {
        // Both the application's and the activity's KeyguardManager are shadowed, since the app
        // may ask either context.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(on)
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(on)
    }

    @Test
    fun aNewSetupLinkReplacesTheVpn() {
        openMore()
        screen.click("Set up with a new link")
        // The diagnostics note is the first field, the link the second.
        screen.type("https://api.vantor.example/vpn/setup/s-ben-01#1357", 1)
        screen.click("Use")
        // The new link belongs to another device in the server data, so the stored name and key
        // switch to it.
        assertTrue(texts().toString(), waitFor { app.store.deviceName == "Ben's tablet" })
        assertEquals("k-ben-4Rt9wL", app.store.appKey)
        assertTrue(waitFor(5) { has("Ben's tablet") })
        // Ready. shows that the new configuration replaced the old one.
        assertTrue(has("Ready."))
    }

    @Test
    fun removeClearsThePhoneAndTheServersDevice() {
        removeThrough("Remove", "Remove the VPN from this phone?")
        // The note confirms that the server dropped the keys, as removeThrough checked.
        assertTrue(has("The VPN was removed from this phone; its keys no longer work."))
    }

    @Test
    fun uninstallRemovesTheVpnThenOpensTheSystemsUninstall() {
        removeThrough("Uninstall", "Remove MelnoZo VPN?")
        // generateSequence drains started activities until null, so the delete intent is found
        // even if others were started before it.
        val opened = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertTrue(opened.toString(), opened.any {
            it.action == Intent.ACTION_DELETE && it.data.toString() == "package:${app.packageName}"
        })
    }
}
