package com.melnozo.vpn

import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The More tab (issue 7), as Anna's phone against the server replacement: the speed test with its progress, history,
 * Clear and the SPEED_TEST command (job 20); the leak test (21); phone health and Restore (22); diagnostics (23); the
 * protection toggles (16); bypass apps restarting a running VPN (24); lock, notification and alert settings through
 * the guard (7, 11, 25); a new setup link; Remove and Uninstall (26).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MoreTabTest {
    private val app: MelnoZoApp get() = RuntimeEnvironment.getApplication() as MelnoZoApp
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        Stub.start()
        app.store.server = "https://api.vantor.example"
        app.store.appKey = "k-anna-7Qm2xZ"
        app.store.deviceName = "Anna's phone"
        app.store.config = "[Interface]\nPrivateKey = ${KeyPair().privateKey.toBase64()}\nAddress = 10.66.66.2/32\n" +
            "DNS = 10.66.66.1\n[Peer]\nPublicKey = ${KeyPair().publicKey.toBase64()}\nAllowedIPs = 0.0.0.0/0\n" +
            "Endpoint = 127.0.0.1:51820\n"
    }

    @After
    fun tearDown() {
        runBlocking { runCatching { app.vpn.set(false) } }
        Stub.stop()
    }

    // ---- the screen, every window included (the dialogs are windows of their own) ----

    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The activity's window first, then each dialog still showing, in the order it opened. */
    private fun windows(): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun nodes(): List<SemanticsNode> {
        idle()
        return windows().flatMap { roots(it) }.distinct().flatMap { it.semanticsOwner.rootSemanticsNode.all() }
    }

    private fun texts() = nodes().flatMap { it.texts() }
    private fun has(text: String) = texts().any { it.contains(text) }
    private fun idle() = repeat(3) { ShadowLooper.idleMainLooper() }

    /** Clicks the last clickable node whose text is exactly [text] (a dialog's button wins over the screen's). */
    private fun click(text: String) {
        val node = nodes().lastOrNull { n -> n.config.contains(SemanticsActions.OnClick) && n.texts().any { it == text } }
            ?: error("Nothing clickable shows \"$text\": ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Clicks the clickable node whose texts start with [text] (a settings row: title and detail). */
    private fun clickRow(text: String) {
        val node = nodes().lastOrNull { n -> n.config.contains(SemanticsActions.OnClick) && n.texts().firstOrNull() == text }
            ?: error("No row \"$text\": ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun type(value: String, index: Int) {
        val fields = nodes().filter { it.config.contains(SemanticsActions.SetText) }
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    private fun waitFor(seconds: Int = 20, what: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
            if (what()) return true
            Thread.sleep(50)
        }
        return what()
    }

    private fun start(intent: Intent? = null) {
        val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        activity = controller.setup().get()
        assertTrue(waitFor(10) { has("MelnoZo VPN 0.14.0") })
    }

    /** Starts the app and taps More in the bottom bar. */
    private fun openMore() {
        start()
        click("More")
        // Lets the page transition (320 ms) finish, so only the More tab is composed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(texts().toString(), waitFor(10) { has("Run the speed test") })
    }

    /** What the server replacement keeps in memory. */
    private fun stubState(): JSONObject =
        JSONObject(URL("https://api.vantor.example/stub/state").openStream().bufferedReader().readText())

    private fun serverState(): AppState = runBlocking { Platform.state(app.store.server!!, app.store.appKey!!) }

    // ---- the cards ----

    @Test
    fun speedTestShowsProgressStoresTheResultAndClearClearsIt() {
        openMore()
        click("Run the speed test")
        assertTrue(texts().toString(), waitFor(30) { has("Downloading") })
        assertTrue(has("Testing\u2026"))
        assertTrue(texts().toString(), waitFor(60) { has("Average of 1 test") })
        assertTrue(has("Done: speed without the VPN (it is off)."))
        assertTrue(has("WITHOUT THE VPN"))
        assertEquals(1, SpeedHistory(app).load().size)
        assertEquals(1, stubState().getJSONArray("speedResults").length())
        // Clear asks first; Cancel keeps the history.
        click("Clear")
        assertTrue(texts().toString() + " windows=" + windows().size, waitFor(5) { has("Clear the speed test history?") })
        click("Cancel")
        assertTrue(has("Average of 1 test"))
        click("Clear")
        click("Clear")
        assertTrue(texts().toString(), waitFor(5) { !has("Average of") })
        assertTrue(SpeedHistory(app).load().isEmpty())
        assertTrue(activity.model.speeds.value.isEmpty())
    }

    @Test
    fun speedTestCommandOpensTheMoreTabAndRunsTheTest() {
        start(MainActivity.actionIntent(app, "com.melnozo.vpn.action.SPEED_TEST"))
        assertTrue(texts().toString(), waitFor(10) { has("Run the speed test") || has("Testing\u2026") })
        assertTrue(texts().toString(), waitFor(60) { has("Average of 1 test") })
        assertEquals(1, SpeedHistory(app).load().size)
    }

    @Test
    fun leakTestListsItsChecks() {
        openMore()
        click("Run the leak test")
        assertTrue(texts().toString(), waitFor { has("Checked ") })
        for (name in listOf("Route", "Exit address", "DNS", "IPv6")) assertTrue("$name: ${texts()}", has(name))
        // The VPN is off, so the request reached the server outside the tunnel.
        assertTrue(has("LEAK"))
        assertTrue(has("This request reached the server outside the tunnel"))
    }

    @Test
    fun healthCheckListsItsRowsAndRestoreWalksItsSteps() {
        openMore()
        click("Run the check")
        assertTrue(texts().toString(), waitFor { activity.model.health.value.checks.isNotEmpty() && !has("NOT CHECKED") })
        val titles = activity.model.health.value.checks.map { it.title }
        assertTrue(titles.toString(), "Internet" in titles)
        for (title in titles) assertTrue("$title: ${texts()}", has(title))
        click("Restore this phone")
        assertTrue(texts().toString(), waitFor { has("Done: the VPN is off and Save Data is off.") })
        for (step in listOf("MelnoZo steps back", "Your phone's settings", "The internet, without the VPN", "Still not right?")) {
            assertTrue("$step: ${texts()}", has(step))
        }
        assertTrue(activity.model.health.value.restored)
        click("Close")
        assertFalse(has("MelnoZo steps back"))
    }

    @Test
    fun diagnosticsReachTheServerAndItsReplyShows() {
        openMore()
        // The note is the tab's first text field.
        type("Slow in the evening", 0)
        click("Send diagnostics")
        assertTrue(texts().toString(), waitFor { has("Sent to your administrator (report 1).") })
        val sent = stubState().getJSONArray("diagnostics").getJSONObject(0)
        assertEquals("Slow in the evening", sent.getString("note"))
        assertTrue(sent.getString("report").contains("Device: Anna's phone"))
    }

    @Test
    fun protectionTogglesChangeTheServerState() {
        openMore()
        assertTrue(texts().toString(), waitFor { has("Block ads") })
        assertTrue(serverState().blockAds && serverState().blockThreats)
        clickRow("Block ads")
        assertTrue(waitFor { !serverState().blockAds })
        assertTrue(serverState().blockThreats)
        assertTrue(waitFor(5) { activity.model.ui.value.server?.blockAds == false })
        clickRow("Block dangerous sites")
        assertTrue(waitFor { !serverState().blockThreats })
        assertTrue(waitFor(5) { activity.model.ui.value.server?.blockThreats == false })
    }

    @Test
    fun bypassAppsAreSavedAndTheRunningVpnRestartsWithoutThem() {
        // One launchable app besides this one.
        val pkg = "com.example.maps"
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
        runBlocking { app.vpn.set(true) }
        openMore()
        assertTrue(has("Every app goes through the VPN."))
        click("Choose apps")
        assertTrue(texts().toString(), waitFor(10) { has("Apps that bypass the VPN") && has("Maps") })
        clickRow("Maps")
        click("Save")
        assertTrue(waitFor(5) { app.store.bypassApps == setOf(pkg) })
        assertTrue(texts().toString(), waitFor { has("The VPN restarted with the new bypass list.") })
        assertTrue(has("These apps go around the VPN: Maps."))
        assertTrue(app.vpn.up.value)
        // The engine (the stand-in) now runs a config that leaves the app out.
        val backend = VpnController::class.java.getDeclaredField("backend").apply { isAccessible = true }.get(app.vpn)
        val config = backend.javaClass.getDeclaredField("currentConfig").apply { isAccessible = true }.get(backend) as Config
        assertEquals(setOf(pkg), config.`interface`.excludedApplications)
    }

    @Test
    fun lockNotificationAndAlertSettingsAreKeptAndGoThroughTheGuard() {
        // Settings are locked, and the phone has a secure lock screen: the guard asks first, and nothing changes
        // until the person confirms.
        app.store.lockLevel = 1
        openMore()
        secure(true)
        clickRow("Connection alerts")
        assertTrue(app.store.connectionAlerts)
        click("Off")
        assertEquals(1, app.store.lockLevel)
        // Without a secure lock screen there is nothing to confirm against: the changes go through and are kept.
        secure(false)
        click("Off")
        assertEquals(0, app.store.lockLevel)
        assertEquals(0, activity.model.prefs.value.lockLevel)
        clickRow("Status notification")
        assertFalse(app.store.statusNotification)
        clickRow("Threat alerts")
        assertFalse(app.store.threatAlerts)
        assertTrue(app.store.connectionAlerts)
        click("Settings and off")
        assertEquals(2, app.store.lockLevel)
        assertEquals(HomeModel.Prefs(false, 2, app.store.autoConnect, app.store.autoOnMobile, app.store.trustedWifi,
            threatAlerts = false), activity.model.prefs.value)
    }

    private fun secure(on: Boolean) {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(on)
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(on)
    }

    @Test
    fun aNewSetupLinkReplacesTheVpn() {
        openMore()
        click("Set up with a new link")
        // The diagnostics note is the first field, the link the second.
        type("https://api.vantor.example/vpn/setup/s-ben-01#1357", 1)
        click("Use")
        assertTrue(texts().toString(), waitFor { app.store.deviceName == "Ben's tablet" })
        assertEquals("k-ben-4Rt9wL", app.store.appKey)
        assertTrue(waitFor(5) { has("Ben's tablet") })
        assertTrue(has("Ready."))
    }

    @Test
    fun removeClearsThePhoneAndTheServersDevice() {
        openMore()
        click("Remove")
        assertTrue(texts().toString() + " windows=" + windows().size, waitFor(5) { has("Remove the VPN from this phone?") })
        click("Remove")
        assertTrue(texts().toString(), waitFor { has("Set up your VPN") })
        assertFalse(app.store.isSetUp())
        assertTrue(has("The VPN was removed from this phone; its keys no longer work."))
        val removed = stubState().getJSONArray("removedKeys")
        assertTrue((0 until removed.length()).any { removed.getString(it) == "k-anna-7Qm2xZ" })
    }

    @Test
    fun uninstallRemovesTheVpnThenOpensTheSystemsUninstall() {
        openMore()
        click("Uninstall")
        assertTrue(texts().toString() + " windows=" + windows().size, waitFor(5) { has("Remove MelnoZo VPN?") })
        click("Remove")
        assertTrue(texts().toString(), waitFor { has("Set up your VPN") })
        assertFalse(app.store.isSetUp())
        val removed = stubState().getJSONArray("removedKeys")
        assertTrue((0 until removed.length()).any { removed.getString(it) == "k-anna-7Qm2xZ" })
        val opened = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertTrue(opened.toString(), opened.any {
            it.action == Intent.ACTION_DELETE && it.data.toString() == "package:${app.packageName}"
        })
    }
}
