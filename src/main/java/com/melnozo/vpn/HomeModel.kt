/*
 * Drives the home screen of a phone VPN client. It keeps one UiState flow, plus separate flows for
 * preferences, health, speed history and uninstall progress. Screen actions become store writes,
 * Platform calls to the server, or switches of the app-wide VPN. Server-backed actions first read
 * the saved server address and app key, and return quietly when either is missing. Work runs in
 * viewModelScope, so it ends when the model is cleared. One-off requests to the screen go through
 * SharedFlows with a one-slot buffer, so non-suspending code can tryEmit them, and emissions made
 * while nothing collects are lost.
 */
package com.melnozo.vpn

import android.app.Application
import android.net.Uri
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale

/** State and actions behind the home screen. */
class HomeModel(application: Application) : AndroidViewModel(application) {

    /** The refresh started after the VPN last went up or down. */
    internal var afterStateChange: Job? = null

    /**
     * The cast throws ClassCastException unless the process's Application is an MelnoZoApp. Store
     * and vpn are app-wide objects, so writes made here are seen by everything else that holds the
     * same app.
     */
    internal val app = application as MelnoZoApp
    internal val store = app.store
    private val vpn = app.vpn

    /**
     * The VPN is refreshed before up.value is read, so the first state reflects the tunnel at
     * construction rather than a stale value. The collector in init keeps on current
     * afterwards.
     */
    internal val _ui = MutableStateFlow(
        UiState(
            setUp = store.isSetUp(),
            deviceName = store.deviceName,
            on = run { vpn.refresh(); vpn.up.value },
        )
    )

    /** Fired when the phone should put the VPN on after setup. */
    private val _askToTurnOn = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val ui: StateFlow<UiState> = _ui

    /** The phone's own accounting of the tunnel. */
    val ledger: StateFlow<LedgerState> = app.recorder.state
    /**
     * Every value is forwarded to quality by a collector started in init.
     */
    val live: StateFlow<LiveStats> = app.recorder.live

    /** The speed-test history. */
    internal val speedHistory = SpeedHistory(application)
    /**
     * After each add, the list is reloaded from speedHistory rather than appended here, so any
     * ordering or trimming that speedHistory applies carries over.
     */
    internal val _speeds = MutableStateFlow(speedHistory.load())
    val speeds: StateFlow<List<SpeedResult>> = _speeds

    /** The Health screen's state. */
    private val _health = MutableStateFlow(HealthState(snapshot = PhoneHealth.snapshot(application)))
    /**
     * A null snapshot means no baseline yet. Only ensureSnapshot and runHealthCheck fill it, and
     * only while the VPN is off.
     */
    val health: StateFlow<HealthState> = _health

    /** True while the VPN is being removed; uninstallReady fires once it is done. */
    private val _uninstalling = MutableStateFlow(false)
    /**
     * Stops a second uninstall from starting. It is set back to false just before uninstallReady
     * fires.
     */
    val uninstalling: StateFlow<Boolean> = _uninstalling
    private val _uninstallReady = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val uninstallReady: SharedFlow<Unit> = _uninstallReady

    /** Watches the connection quality against the server. */
    val quality = QualityMonitor(store.server ?: "https://api.shieldvpn.example", viewModelScope)

    /**
     * A mirror of store-backed settings. The store is the source of truth, and most setters
     * rebuild this copy with readPrefs after writing it.
     */
    data class Prefs(
        val statusNotification: Boolean,
        val lockLevel: Int,
        val autoConnect: Boolean,
        val autoOnMobile: Boolean,
        val trusted: Set<String>,
        val bypass: Set<String> = emptySet(),
        val planMb: Int = 0,
        val planRenewDay: Int = 1,
        val threatAlerts: Boolean = true,
        val connectionAlerts: Boolean = true,
    )

    /**
     * The arguments are positional, so their order must match the Prefs constructor exactly; a new
     * field inserted before the defaulted ones shifts every value after it.
     */
    private fun readPrefs() = Prefs(
        store.statusNotification, store.lockLevel,
        store.autoConnect, store.autoOnMobile, store.trustedWifi, store.bypassApps,
        store.planMb, store.planRenewDay, store.threatAlerts, store.connectionAlerts,
    )

    /**
     * Setters write the store first and then this flow, so the flow never shows a value that has
     * not been stored.
     */
    private val _prefs = MutableStateFlow(readPrefs())

    val prefs: StateFlow<Prefs> = _prefs

    /** Turns the status notification on or off. */
    fun setStatusNotification(on: Boolean) {
        store.statusNotification = on
        _prefs.value = _prefs.value.copy(statusNotification = on)
        // Turning the notification on only asks for the posting permission. Turning it off also
        // removes a notification that is already shown.
        if (on) {
            // Lets the screen ask for permission to post notifications.
            _askToNotify.tryEmit(Unit)
        } else {
            StatusNotification.cancel(app)
        }
    }

    /** Fired when the screen should ask for permission to post notifications. */
    internal val _askToNotify = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val askToNotify: SharedFlow<Unit> = _askToNotify

    val askToTurnOn: SharedFlow<Unit> = _askToTurnOn

    /** A setup code that arrived while another is already installed, for one-tap confirmation. */
    private val _linkToConfirm = MutableStateFlow<String?>(null)
    /**
     * Null when no link is waiting. confirmLink always clears it, whatever the answer.
     */
    val linkToConfirm: StateFlow<String?> = _linkToConfirm

    /**
     * Kotlin runs this block in textual order with the property initializers. It may therefore
     * only use properties declared above it.
     */
    init {
        vpn.refresh()
        ensureSnapshot()
        viewModelScope.launch {
            // vpn.up is a StateFlow, so its current value arrives first. That means one server
            // refresh also runs at start. Each change reaches the screen, the tile and the widget,
            // and refreshes what the server reports; only the refresh for the latest change
            // survives.
            vpn.up.collect(UpStateCollector(this@HomeModel))
        }
        viewModelScope.launch {
            live.collect { stats -> quality.onLive(stats) }
        }
        viewModelScope.launch {
            // distinctUntilChanged reloads usage only when on flips, plus once for the first
            // value. Each reload is launched separately, so a slow request does not hold up the
            // next change.
            _ui.map { it.on }
                .distinctUntilChanged()
                .collect { launch { refreshUsage() } }
        }
        // Refreshes that run only while the app is on screen.
        whileOnScreen(60_000L) { refreshUsage() }
        // Sites and protection are refreshed every five minutes; the server state is refreshed
        // every ten seconds.
        whileOnScreen(5 * 60_000L) { refreshSites(); refreshProtection() }
        whileOnScreen(10_000L) { refreshServer() }
        // Checks for an app update once a day.
        viewModelScope.launch {
            // The first check runs at construction. Unlike the refreshes above, this loop does not
            // pause while the app is in the background.
            while (isActive) {
                checkForUpdate()
                delay(24 * 60 * 60_000L)
            }
        }
    }

    /**
     * Keeps the home-screen widget in step with the setup, and reports a pending setup link as
     * done once the tunnel shows a handshake. MainActivity runs this while it is started, and
     * stopping cancels it.
     */
    suspend fun observeUi() {
        coroutineScope {
            launch { SetUpFlow(_ui).distinctUntilChanged().collect(WidgetRefreshCollector(this@HomeModel)) }
            launch { live.collect(SetupCompletionCollector(this@HomeModel)) }
        }
    }

    /** Sets the apps that bypass the VPN. */
    fun setBypass(apps: Set<String>) {
        store.bypassApps = apps
        _prefs.value = readPrefs()
        // The bypass list is saved either way. A restart happens only when the VPN is currently
        // up.
        if (vpn.up.value) {
            // A running VPN built its route list at start; restart so it takes effect now.
            viewModelScope.launch {
                // The stop reason is set before the restart, so the recorder can label the session
                // that ends. A failed restart shows its error instead of the note.
                app.recorder.setStopReason("Restarted to apply bypass apps")
                runCatching { vpn.restart() }
                    .onSuccess { _ui.update { it.copy(note = "The VPN restarted with the new bypass list.") } }
                    .onFailure { e -> _ui.update { it.copy(error = "The VPN did not restart: " + (e.message ?: e.javaClass.simpleName)) } }
            }
        }
    }

    fun setPlan(mb: Int, renewDay: Int) {
        // A negative plan becomes 0. The renew day is clamped, so 31 becomes 28 and 0 becomes 1.
        store.planMb = mb.coerceAtLeast(0)
        store.planRenewDay = renewDay.coerceIn(1, 28)
        _prefs.value = readPrefs()
    }

    fun setAlerts(threats: Boolean, connection: Boolean) {
        store.threatAlerts = threats
        store.connectionAlerts = connection
        _prefs.value = readPrefs()
        // Enabling either alert type asks for notification permission; turning both off asks
        // nothing.
        if (threats || connection) _askToNotify.tryEmit(Unit)
    }

    /** Reloads the sites this phone visited. */
    fun refreshSites() {
        val server = store.server ?: return
        val key = store.appKey ?: return
        // sitesLoading is set before the launch, so the loading state shows at once. Both outcomes
        // clear it, and a failure keeps the previous sites.
        _ui.update { it.copy(sitesLoading = true) }
        viewModelScope.launch { SitesRefresh(server, key, this@HomeModel).refresh() }
    }

    fun refreshProtection() {
        val server = store.server ?: return
        val key = store.appKey ?: return
        viewModelScope.launch {
            // A failure is ignored, leaving the previous report. Threat alerts follow the sites
            // report (refreshSites).
            ProtectionRefresh(server, key, this@HomeModel).refresh()
        }
    }

    /** Tells the person when the VPN blocked dangerous sites. */
    internal fun announceThreats(blockedThreats: Int) {
        // With alerts off, the stored count is left untouched. Blocks that happen meanwhile are
        // therefore alerted once alerts are turned back on.
        if (!store.threatAlerts) return
        val seen = store.threatsAnnounced
        // A stored count of zero is treated as having no baseline, so the first count is recorded
        // silently. Example: seen 5 and blocked 8 posts "3 dangerous sites were blocked" and
        // stores 8.
        if (blockedThreats > seen && seen > 0) {
            val more = blockedThreats - seen
            Notifier.post(
                app, 4300,
                if (more == 1) "A dangerous site was blocked" else "$more dangerous sites were blocked",
                "Malware or phishing, stopped by the VPN before it reached this phone. " +
                    "See Usage › Sites visited.",
            )
        }
        // Remember the count so the next alert only counts new blocks.
        if (blockedThreats != seen) store.threatsAnnounced = blockedThreats
    }

    // ---- leak test ----

    fun runLeakTest() {
        val server = store.server ?: return
        val key = store.appKey ?: return
        // leakRunning blocks a second run until the first result is stored.
        if (_ui.value.leakRunning) return
        _ui.update { it.copy(leakRunning = true) }
        viewModelScope.launch {
            // Any exception becomes a single failed "Server reachable" check carrying the
            // exception message, so the screen always gets a result.
            val result = runCatching { LeakTest(app, server, key).run() }
                .getOrElse { e -> LeakResult(listOf(LeakCheck(
                    "Server reachable", false, e.message ?: "No connection."))) }
            _ui.update { it.copy(leakRunning = false, leak = result) }
        }
    }

    // ---- diagnostics ----

    fun sendDiagnostics(note: String) {
        val server = store.server ?: return
        val key = store.appKey ?: return
        _ui.update { it.copy(error = null, diagnosticsBusy = true) }
        viewModelScope.launch {
            // The report is plain text and is built from the state at the moment the coroutine
            // runs.
            val report = buildString {
                append("Shield VPN ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n")
                append("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · ${Build.MANUFACTURER} ${Build.MODEL}\n")
                append("Device: ${store.deviceName ?: "?"} · VPN ${if (vpn.up.value) "on" else "off"}")
                // Minutes since the VPN was last switched off by hand, using integer division:
                // 150000 ms ago prints "2 min ago". A stored 0 prints "never".
                val off = if (store.offByHandAt > 0)
                    "${((System.currentTimeMillis() - store.offByHandAt) / 60_000)} min ago" else "never"
                append(" · wantOn=${store.wantOn} · offByHand=$off · ")
                append("autoConnect=${store.autoConnect}/${store.autoOnMobile} trusted=${store.trustedWifi.size} ")
                append("offOn=${store.offOnNetwork}\n")
                // s is null when no server state has loaded or the key was rejected, so these
                // fields print "null".
                val s = _ui.value.server
                append("Server view: connected=${s?.connected} paused=${s?.anyPause} ")
                append("saveData=${s?.saveData} ads=${s?.blockAds} threats=${s?.blockThreats} ")
                append("quota=${s?.quotaBytes} month=${s?.monthBytes}\n")
                append("Prefs: status=${store.statusNotification} lock=${store.lockLevel} ")
                append("auto=${store.autoConnect}/${store.autoOnMobile} trusted=${store.trustedWifi.size} ")
                append("bypass=${store.bypassApps} plan=${store.planMb}MB/${store.planRenewDay}\n")
                append("notifications=${Notifier.allowed(app)} alwaysOnSeen=${store.alwaysOnSeenAt > 0} androidAlwaysOn=${store.androidAlwaysOn} ")
                append("lockdown=${store.androidLockdown} (${Safety.lockdown(app)})\n")
                val phone = PhoneHealth.read(app, vpn.up.value)
                append(PhoneHealth.summary(phone, _health.value.snapshot))
                append("\nSwitch log (newest last):\n")
                // Only the last 15 entries of the switch log are sent.
                for (line in store.switchLog.takeLast(15)) append("  $line\n")
                val live = app.recorder.live.value
                append("Live: rx=${live.rx} tx=${live.tx} handshake=")
                // A handshake value of 0 prints "none".
                append(if (live.handshake > 0) whenText(live.handshake) else "none")
                append("\n\nLast sessions:\n")
                for (r in app.recorder.state.value.sessions) {
                    append("  ${whenText(r.start)} ${if (r.open) "running" else "→ ${timeText(r.end)} (${r.reason})"} ")
                    // "?" is printed for server-side bytes when the session has not been matched
                    // against the server's sessions.
                    append("· ${r.network} · ${bytes(r.total)} · DO ${if (r.matched) bytes(r.serverOut) else "?"} ")
                    append("· reconnects ${r.reconnects}\n")
                }
                append("\nLast speed tests:\n")
                // These are the first five entries in the order speedHistory keeps them.
                for (t in _speeds.value.take(5)) {
                    append("  ${whenText(t.at)} ↓${"%.1f".format(Locale.ROOT, t.down)} ↑${"%.1f".format(Locale.ROOT, t.up)} ")
                    append("ping ${"%.0f".format(Locale.ROOT, t.ping)} ${if (t.viaVpn) "vpn" else "direct"}\n")
                }
                _ui.value.leak?.let { l ->
                    append("\nLeak test ${whenText(l.at)}: ${if (l.ok) "no leaks" else "LEAK"}\n")
                    for (c in l.checks) append("  ${if (c.ok) "ok " else "BAD"} ${c.name}: ${c.detail}\n")
                }
            }
            // On success, the server's reply is shown as a note. On failure, the exception message
            // is shown as an error.
            runCatching { Platform.diagnostics(server, key, note, report) }
                .onSuccess { msg -> _ui.update { it.copy(diagnosticsBusy = false, note = msg) } }
                .onFailure { e -> _ui.update { it.copy(diagnosticsBusy = false, error = e.message) } }
        }
    }

    // ---- navigation ----

    /** A tab the activity should open on, when something elsewhere asks for it. */
    private val _tab = MutableStateFlow<Int?>(null)
    /**
     * The activity calls tabShown after switching. A StateFlow does not re-emit an equal value, so
     * clearing it to null lets the same tab be requested again.
     */
    val requestedTab: StateFlow<Int?> = _tab

    fun showTab(index: Int) { _tab.value = index }
    fun tabShown() { _tab.value = null }

    /** Sets the lock level, from 0 to 2. */
    fun setLockLevel(level: Int) {
        // Clamping turns 5 into 2 and -1 into 0. Prefs then reads the level back from the store.
        store.lockLevel = level.coerceIn(0, 2)
        _prefs.value = _prefs.value.copy(lockLevel = store.lockLevel)
    }

    /**
     * Runs work every everyMs while the app is in the foreground, and waits while it is not.
     */
    private fun whileOnScreen(everyMs: Long, work: suspend () -> Unit) = viewModelScope.launch {
        while (isActive) {
            // This suspends until the app is in the foreground, and returns at once if it already
            // is.
            app.foreground.first(whileOnScreenIsTrue)
            work()
            // Sleep until the next refresh or the screen leaving, whichever comes first.
            withTimeoutOrNull(everyMs) { app.foreground.first(whileOnScreenIsFalse) }
        }
    }

    fun checkForUpdate() {
        viewModelScope.launch {
            // A built-in default server is used when none is saved. The check time is recorded
            // even when there is no offer.
            val offer = Updater.check(store.server ?: "https://api.shieldvpn.example", store.bucket)
            store.updateCheckedAt = System.currentTimeMillis()
            _ui.update { it.copy(update = offer) }
        }
    }

    /**
     * This suspends in the caller's coroutine; refreshUsageNow and the collectors in init launch
     * it.
     */
    internal suspend fun refreshUsage() {
        val server = store.server ?: return
        val key = store.appKey ?: return
        _ui.update { it.copy(usageLoading = true) }
        runCatching { Platform.usage(server, key) }
            .onSuccess { u ->
                app.recorder.matchServer(u.sessions)        // reconcile with what the server saw
                _ui.update { it.copy(usage = u, usageLoading = false) }
            }
            .onFailure { _ui.update { it.copy(usageLoading = false) } }
    }

    internal suspend fun refreshServer() {
        val server = store.server ?: return
        val key = store.appKey ?: return
        runCatching { Platform.state(server, key) }.onSuccess { s ->
            // The server no longer accepts this app key: forget it, so the phone stops asking.
            if (!s.ok) store.appKey = null
            // The server state is dropped when not ok. The device name keeps its old value when
            // the server sends none.
            _ui.update { it.copy(server = if (s.ok) s else null, deviceName = s.name ?: it.deviceName) }
            // When the recorder reports that this server state turned the VPN off, the screen
            // shows the server's message and an off switch.
            if (app.recorder.onServerState(s)) {
                _ui.update { it.copy(note = "The VPN was switched off: " + s.message, on = false) }
            }
            // This app keeps Save Data off; switch it back off if it was turned on elsewhere.
            if (s.ok && s.saveData && !_ui.value.savingData) {
                setSaveData(false)
                _ui.update { it.copy(note = "Save Data was switched on for this phone in Admin › VPN. " +
                    "This app keeps it off, so the phone keeps its full speed.") }
            }
        }
    }

    // ---- Save Data ----

    fun setSaveData(on: Boolean, hours: Int = 3) {
        val server = store.server ?: return
        val key = store.appKey ?: return
        _ui.update { it.copy(error = null, savingData = true) }
        viewModelScope.launch { setSaveDataBody(server, key, on, hours) }
    }

    /**
     * There is no in-progress flag here, so overlapping calls each send a request.
     */
    fun setProtection(ads: Boolean, threats: Boolean) {
        val server = store.server ?: return
        val key = store.appKey ?: return
        viewModelScope.launch { setProtectionBody(server, key, ads, threats) }
    }

    // ---- speed test ----

    fun runSpeedTest() {
        val server = store.server ?: return
        val key = store.appKey ?: return
        // A failed test leaves the history as it was and shows why it stopped. Either way, busy
        // is cleared afterwards.
        if (_ui.value.speed?.busy == true) return
        viewModelScope.launch {
            _ui.update { it.copy(speed = SpeedState(busy = true)) }
            runSpeedTestBody(server, key)
        }
    }

    // ---- setup ----

    fun openLink(text: String) {
        val link = text.trim()
        // An untrusted link changes nothing and only shows an error.
        if (!Safety.trustedLink(link)) {
            _ui.update { it.copy(error = "That link is not from api.shieldvpn.example, so it was not used. Your VPN is unchanged.") }
            return
        }
        // When a VPN is already installed, the link waits for confirmLink instead of replacing the
        // existing one.
        if (store.isSetUp()) {
            _linkToConfirm.value = link
            return
        }
        useCode(link)
    }

    fun confirmLink(replace: Boolean) {
        val link = _linkToConfirm.value
        // The pending link is cleared before use, so a repeated call does nothing. Passing false
        // simply discards it.
        _linkToConfirm.value = null
        if (replace && link != null) useCode(link)
    }

    /** Takes a setup link, an app link or a plain VPN configuration. */
    fun useCode(text: String) {
        // Checks run in a fixed order: setup link, raw configuration, then app link. The snapshot
        // is attempted first so that it is taken before the new VPN can come up.
        ensureSnapshot()
        val code = text.trim()
        if (SetupLink.parse(code) != null) {
            setup(code)
            return
        }
        if (code.startsWith("[Interface]")) {
            // A raw configuration is stored as is. The server and app key stay as they were, and
            // any pending setup id is cleared.
            store.config = code
            store.pendingSetupId = null
            _ui.update { it.copy(setUp = true, note = "VPN added. It has no app key, so Save Data, protection and the speed test need the device's app link (Admin › VPN › App link).") }
            _askToTurnOn.tryEmit(Unit)
            return
        }
        val uri = runCatching { Uri.parse(code) }.getOrNull()
        val fragment = uri?.fragment
        // An app link needs a trusted link, a path starting with /vpn/app and a non-blank
        // fragment. The fragment becomes the key, and the server is rebuilt from the scheme https
        // and the host alone.
        if (Safety.trustedLink(code) && uri != null && uri.path?.startsWith("/vpn/app") == true
            && !fragment.isNullOrBlank()) {
            useAppLink("https://${uri.host}", fragment)
            return
        }
        _ui.update { it.copy(error = "That code is not a Shield setup link, app link or VPN configuration.") }
    }

    fun setup(text: String) {
        // This is parsed again because setup can also be called directly.
        val link = SetupLink.parse(text)
        if (link == null) {
            _ui.update { it.copy(error = "That is not a Shield setup link. It looks like https://api.shieldvpn.example/vpn/setup/…#…") }
            return
        }
        _ui.update { it.copy(busy = "Unlocking your VPN…", error = null) }
        viewModelScope.launch {
            try {
                // A running VPN is switched off before unlocking, so it stays off if the unlock
                // fails.
                if (vpn.up.value) vpn.set(false)
                // The store is only written after unlock returns. A failure therefore leaves the
                // saved setup unchanged.
                val pack = Platform.unlock(link)
                store.config = pack.config
                // The old app key and device name are kept when the pack has none.
                store.appKey = pack.key ?: store.appKey
                store.server = link.server
                store.deviceName = pack.name ?: store.deviceName
                // The setup id is kept pending here. The raw-configuration and provision paths
                // clear it.
                store.pendingSetupId = link.id
                _ui.update { it.copy(setUp = true, deviceName = store.deviceName, busy = null,
                    note = "Ready. Allow the VPN connection to switch it on.") }
                _askToTurnOn.tryEmit(Unit)
            } catch (e: Exception) {
                _ui.update { it.copy(busy = null, error = e.message ?: "The setup did not work. Try the link again.") }
            }
        }
    }

    fun useAppLink(server: String, key: String) {
        // The key and server are saved before the branch. An existing setup only refreshes the
        // server state; otherwise a configuration is provisioned.
        store.appKey = key
        store.server = server
        if (store.isSetUp()) {
            viewModelScope.launch { refreshServer() }
            return
        }
        provisionNow()
    }

    fun provisionNow() {
        val server = store.server ?: return
        val key = store.appKey ?: return
        _ui.update { it.copy(busy = "Setting up your VPN…", error = null, note = null) }
        viewModelScope.launch {
            try {
                if (vpn.up.value) vpn.set(false)
                // The server is sent the device model from Ready.model along with the key.
                val pack = Platform.provision(server, key, Ready.model(app))
                store.config = pack.config
                store.deviceName = pack.name ?: store.deviceName
                store.pendingSetupId = null
                _ui.update { it.copy(setUp = true, deviceName = store.deviceName, busy = null,
                    note = "Ready. Tap OK when Android asks about the VPN connection.") }
                _askToTurnOn.tryEmit(Unit)
                // This runs in the same coroutine, so the server state loads only after
                // provisioning succeeds.
                refreshServer()
            } catch (e: Exception) {
                _ui.update { it.copy(busy = null, error = e.message ?: "The VPN could not be set up. Try again.") }
            }
        }
    }

    // ---- health ----

    /**
     * Saves a snapshot of the phone's settings and connection with the VPN off, to compare
     * against later.
     */
    private fun ensureSnapshot() {
        // The baseline is taken only with the VPN off, so it describes the phone without the
        // tunnel.
        if (_health.value.snapshot != null || vpn.up.value) return
        viewModelScope.launch {
            val static = PhoneHealth.read(app, false)
            val net = PhoneHealth.internet()
            // The conditions are checked again after the suspending reads. A snapshot from
            // runHealthCheck, or the VPN coming up in the meantime, then wins.
            if (_health.value.snapshot == null && !vpn.up.value) {
                val snap = HealthSnapshot(System.currentTimeMillis(), static, net.ms)
                PhoneHealth.saveSnapshot(app, snap)
                _health.update { it.copy(snapshot = snap) }
            }
        }
    }

    /** Checks the phone's settings and connection. */
    fun runHealthCheck() {
        if (_health.value.running) return
        _health.update { it.copy(running = true) }
        viewModelScope.launch {
            val up = vpn.up.value            // one read, so every check below agrees
            val static = PhoneHealth.read(app, up)
            val net = PhoneHealth.internet()
            var snap = _health.value.snapshot
            // A new snapshot is saved at once but reaches _health only in the final update,
            // together with the checks.
            if (snap == null && !up) {
                snap = HealthSnapshot(System.currentTimeMillis(), static, net.ms)
                PhoneHealth.saveSnapshot(app, snap)
            }
            val list = PhoneHealth.checks(static, snap, net, up,
                _ui.value.server, store.alwaysOnSeenAt > 0, Safety.lockdown(app))
            _health.update { it.copy(running = false, checks = list, checkedAt = System.currentTimeMillis(),
                snapshot = snap) }
        }
    }

    /**
     * Puts things back: turns the VPN off and Save Data off if it is on, then checks the
     * phone again.
     */
    fun restore() {
        // restored becomes true after the steps even if they failed, because each failure is
        // swallowed.
        _health.update { it.copy(restored = false) }
        viewModelScope.launch {
            runCatching { vpn.set(false) }
            val server = store.server
            val key = store.appKey
            if (server != null && key != null) {
                // Save Data is turned off only when the last known server state says it is on.
                if (_ui.value.server?.saveData == true) {
                    runCatching { Platform.saveData(server, key, false) }
                        .onSuccess { s -> _ui.update { it.copy(server = s) } }
                }
            }
            _health.update { it.copy(restored = true) }
            // This does nothing if a health check is already running.
            runHealthCheck()
        }
    }

    /** Fixes what this app can fix by itself, which is Save Data. */
    fun fixInApp(fix: HealthFix) {
        // Only SaveDataOff is handled; any other fix is ignored.
        if (fix == HealthFix.SaveDataOff) {
            setSaveData(false)
            // The check runs after a fixed 1.5 s and does not wait for setSaveData to finish.
            viewModelScope.launch { delay(1500); runHealthCheck() }
        }
    }

    // ---- VPN consent and the on/off switch ----

    fun turnOn() {
        switch(true)
    }

    fun turnOff() {
        switch(false)
    }

    private fun switch(on: Boolean) {
        // The guards run in order: a switch already in progress, a strict private DNS setting, and
        // a server pause. The last two block only switching on.
        if (_ui.value.switching) return
        if (on) {
            val dns = Safety.strictPrivateDns(app)
            if (dns != null) {
                _ui.update { it.copy(error = Safety.privateDnsMessage(dns), wantOn = null) }
                return
            }
        }
        if (on && _ui.value.server?.anyPause == true) {
            _ui.update { it.copy(error = "The server has paused this phone (${_ui.value.server?.message}). " +
                "Switching on would leave the phone without internet, so the VPN stays off until the pause ends.",
                wantOn = null) }
            return
        }
        // The stop reason is recorded only when switching off, before the switch starts.
        if (!on) app.recorder.setStopReason("Turned off")
        _ui.update { it.copy(switching = true, wantOn = on) }
        viewModelScope.launch {
            try {
                vpn.set(on)
                _ui.update { it.copy(error = null, on = vpn.up.value) }
                // Permission is asked only once, ever, because askedNotifications is stored.
                if (on && store.statusNotification && !store.askedNotifications) {
                    store.askedNotifications = true
                    _askToNotify.tryEmit(Unit)
                }
            } catch (e: Exception) {
                val prefix = if (on) "The VPN did not start: " else "The VPN did not stop: "
                // The exception's class name is used when it has no message.
                _ui.update { it.copy(error = prefix + (e.message ?: e.javaClass.simpleName)) }
            } finally {
                // This always clears the switching flags and re-reads the real VPN state, whatever
                // happened.
                _ui.update { it.copy(on = vpn.up.value, switching = false, wantOn = null) }
            }
        }
    }

    fun consentRequested() {
        // This marks a pending switch-on while switching stays false. permissionRefused clears it.
        _ui.update { it.copy(error = null, wantOn = true) }
    }

    fun permissionRefused() {
        _ui.update { it.copy(error = "Android needs your permission for the VPN connection. Tap the switch and choose OK.",
            wantOn = null) }
    }

    /** Turns the VPN off and removes it from the server and this phone; uninstallReady fires when done. */
    fun uninstall() {
        if (_uninstalling.value) return
        _uninstalling.value = true
        viewModelScope.launch {
            // Failures to stop the VPN or to remove it from the server are ignored. The store is
            // cleared and the state reset regardless.
            runCatching { vpn.set(false) }
            val server = store.server
            val key = store.appKey
            if (server != null && key != null) runCatching { Platform.remove(server, key) }
            store.clear()
            // This replaces the whole UiState, dropping any server state, usage and test results.
            _ui.value = UiState(setUp = false, note = "The VPN was removed from this phone and from the server.")
            // uninstalling is reset before the event fires, so a collector that reacts to it sees
            // uninstalling as false.
            _uninstalling.value = false
            _uninstallReady.tryEmit(Unit)
        }
    }

    /**
     * This does the same removal as uninstall, but without the uninstalling flag or the
     * uninstallReady event.
     */
    fun remove() {
        viewModelScope.launch {
            // Turn it off, then remove it from the server and forget it here.
            runCatching { vpn.set(false) }
            val server = store.server
            val key = store.appKey
            if (server != null && key != null) runCatching { Platform.remove(server, key) }
            store.clear()
            _ui.value = UiState(setUp = false, note = "The VPN was removed from this phone; its keys no longer work.")
        }
    }


    fun dismissMessages() {
        _ui.update { it.copy(error = null, note = null) }
    }

    /** Limits for this phone's own counting. */
    fun setLocalLimits(limits: Limits) {
        app.recorder.setLimits(limits)
        // A positive session or day limit asks for notification permission.
        if (limits.sessionMb > 0 || limits.dayMb > 0) _askToNotify.tryEmit(Unit)
    }

    fun setMonthLimit(mb: Long) {
        val server = store.server ?: return
        val key = store.appKey ?: return
        // limitBusy is cleared on both outcomes. Success replaces the server state with the
        // server's reply.
        _ui.update { it.copy(error = null, limitBusy = true) }
        viewModelScope.launch { setMonthLimitBody(server, key, mb) }
    }

    fun clearSpeedHistory() {
        speedHistory.clear()
        // The list is set empty directly rather than reloaded from speedHistory.
        _speeds.value = emptyList()
    }

    fun refreshUsageNow() {
        // refreshUsage suspends, so this launches it for callers outside a coroutine.
        viewModelScope.launch { refreshUsage() }
    }
}
