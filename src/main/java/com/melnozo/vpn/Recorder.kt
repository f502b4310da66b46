/*
 * Samples the tunnel's counters about once a second on a coroutine and turns them into speeds,
 * session and daily totals, limit notices, reconnect attempts and safety switch-offs. Data flows
 * one way: vpn.stats() gives cumulative rx/tx, the loop derives per-pass deltas, publishes speeds
 * to _live for display, and adds the deltas to _state, which Ledger persists. The open session is
 * always the head of the sessions list, so open, close and the record step all rewrite element 0.
 * scope is lateinit and set by start, so start must run before onServerState or the limit check,
 * or reading scope throws.
 */
package com.melnozo.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Measures and protects, entirely on this device.
 *
 * About once a second while the tunnel is up, [VpnController] is asked for the tunnel's own
 * counters. From those the Recorder keeps the last minute of movement in [live] (drawn by the
 * graph) and adds the same counters to the open [SessionRecord] and the current day. Limits, the
 * re-connector, the safety switch-offs and the save are all parts of the same loop.
 */
class Recorder(
    internal val context: Context,
    internal val vpn: VpnController,
    private val store: Store,
) {
    private val ledger = Ledger(context)
    /**
     * Starts from the saved ledger, so sessions, day totals, flags and limits survive a process
     * restart.
     */
    private val _state = MutableStateFlow(ledger.load())
    val state: StateFlow<LedgerState> = _state

    /**
     * The default LiveStats is the idle state, and it is restored on every pass while the tunnel
     * is down.
     */
    private val _live = MutableStateFlow(LiveStats())
    val live: StateFlow<LiveStats> = _live

    internal lateinit var scope: CoroutineScope

    /** True while the server's last state said this device is paused. */
    @Volatile var serverPaused = false

    /** Reason recorded when the tunnel next goes down; without one the drop is "Connection lost". */
    @Volatile var stopReason: String? = null
        private set

    /** Names why the tunnel goes down next, for the session that closes. */
    fun setStopReason(reason: String) { stopReason = reason }

    /** Internet checks through the tunnel that failed in a row, kept across nudges. */
    private val failedChecks = Ref.IntRef()
    /** True while one internet check runs. */
    private val checking = Ref.BooleanRef()
    /**
     * Makes a server pause switch the tunnel off once per pause; only a good server state without
     * a pause clears it.
     */
    @Volatile private var pausedAnnounced = false

    fun start(scope: CoroutineScope) {
        this.scope = scope
        // A session still open while the tunnel is down was cut short by the app or the phone
        // stopping: close it at its last update.
        _state.value.current?.let { open ->
            if (!vpn.up.value) close(open.lastUpdate, "App or phone stopped")
        }
        // The loop runs until scope is cancelled; each call to start launches one more loop.
        scope.launch { loop() }
    }

    fun setLimits(limits: Limits) {
        _state.update { it.copy(limits = limits) }
        // Saves whatever _state holds after the update, so a concurrent change is saved with it.
        ledger.save(_state.value)
    }

    /** Matches the local sessions against the server's own log. */
    fun matchServer(server: List<ServerSession>) {
        _state.update {
            // The matcher gets the current time along with both lists and returns the new session
            // list.
            it.copy(sessions = SessionMatcher.match(it.sessions, server, System.currentTimeMillis()))
        }
        ledger.save(_state.value)
    }

    /** "This only happens once": true the first time [flag] is asked about, and only the first. */
    fun firstTime(flag: String): Boolean {
        if (flag in _state.value.flags) return false
        // Flags live in the ledger, so "first time" holds across restarts; keys used here are
        // "s:<start>:stop/warn", "d:<date>:stop/warn" and "m:<month>:warn".
        _state.update { it.copy(flags = it.flags + flag) }
        ledger.save(_state.value)
        return true
    }

    // --- the loop ---

    private suspend fun loop() {
        // Covers only the last 45 s; its sums of sent and received bytes are what Health.problem
        // judges.
        val window = ArrayDeque<Triple<Long, Long, Long>>() // when, tx delta, rx delta
        // Up to 60 per-pass speeds each, roughly the last minute, for the graph.
        val downs = ArrayDeque<Float>()
        val ups = ArrayDeque<Float>()
        // Previous sample for deltas; while null, the next sample counts the whole counter value
        // as its delta.
        var prev: TunnelStats? = null
        var prevAt = 0L
        // The point the health checks age the session from; it is moved forward on wake and reset
        // on each reconnect.
        var sessionAt = 0L
        // Time of the last pass with outgoing bytes, used by the handshake and unanswered checks.
        var trafficAt = 0L
        // Consecutive reconnects, which pick the backoff; cleared by a fresh handshake or by a
        // drop.
        var reconnects = 0
        var offShown = false
        var nudges = 0
        // Keeps at most one nudge coroutine running; cleared in its finally block.
        var nudging = false
        // When the current unanswered stretch began; 0 means none is running.
        var unansweredSince = 0L
        var lastFlagsAt = 0L
        var lastStatusAt = 0L
        var lastServerAt = 0L
        var lastSaveAt = 0L
        var lastReconnectAt = 0L
        var lastNudgeAt = 0L

        // One unexpected exception inside a single check must not end the loop, or the data
        // allowance stops being measured for the rest of the process.
        val sleep = SleepWatch { System.currentTimeMillis() }
        // The try wraps each pass separately, so the catch blocks below resume the while loop
        // rather than leave it.
        while (true) try {
            // Non-zero when SleepWatch saw a gap, which is the sleep length in milliseconds.
            val slept = sleep.pass()
            val stats = vpn.stats()
            val now = System.currentTimeMillis()

            // A null stats result means the tunnel is down.
            if (stats == null) {
                _state.value.current?.let { open ->
                    val reason = stopReason ?: "Connection lost"
                    close(now, reason)
                    // Whatever put the tunnel down out from under the app is a disconnection
                    // worth naming.
                    if (!reason.startsWith("Turned off") && store.connectionAlerts) {
                        Notifier.post(
                            context, 4200, "VPN disconnected",
                            reason + " after " + duration(open.durationMillis(now)) + ". " +
                                (if (serverPaused) "The server has paused this device."
                                else "The VPN stays off until you switch it on again; tap to open the app."),
                        )
                    }
                }
                // Cleared so the next unexplained drop falls back to "Connection lost".
                stopReason = null
                sessionAt = 0L
                nudges = 0
                window.clear()
                // The "off" state is shown once per drop, not on every pass while down.
                if (!offShown) {
                    StatusNotification.cancel(context)
                    runCatching { MelnoZoWidget.render(context) }
                    offShown = true
                }
                downs.clear(); ups.clear()
                _live.value = LiveStats()
                reconnects = 0
                trafficAt = 0L; unansweredSince = 0L
                // Zeroing these timestamps makes the flags, server, status and nudge steps run on
                // the first pass after the tunnel is back.
                lastStatusAt = 0L; lastNudgeAt = 0L; lastFlagsAt = 0L; lastServerAt = 0L
                prev = null
                // While down, the tunnel is polled every 2 s instead of every second.
                delay(2_000)
            } else {
                offShown = false
                // The first pass with the tunnel up opens a new session.
                if (_state.value.current == null) open(now)
                if (sessionAt == 0L) sessionAt = now
                val settling = sleep.settling
                // The phone slept: a handshake expiry from that gap is not evidence of anything.
                // Forget it and age the session from the wake point, not from the sleep.
                if (slept > 0) {
                    Log.i("MelnoZo", "Phone slept ${slept / 1000} s: checks wait 15 s for a fresh handshake")
                    nudges = 0; unansweredSince = 0L
                    // Only the sleep is taken off the session's age, and never more than the age
                    // itself: 100 s old after a 30 s sleep leaves 70 s; after a 200 s sleep,
                    // sessionAt becomes now and the age is 0.
                    sessionAt += minOf(slept, now - sessionAt)
                    window.clear()
                }

                // Deltas. A counter that went backwards means the tunnel restarted itself: count the
                // fresh value rather than a strange negative.
                val dt = prev?.let { (now - prevAt) / 1000.0 } ?: 0.0
                // Example: previous rx 5000, now 7000 gives 2000; previous 5000, now 300 gives
                // 300, counting only the restarted counter.
                val dRx = prev?.let { if (stats.rx < it.rx) stats.rx else stats.rx - it.rx } ?: stats.rx
                val dTx = prev?.let { if (stats.tx < it.tx) stats.tx else stats.tx - it.tx } ?: stats.tx
                prev = stats; prevAt = now
                if (dTx > 0) trafficAt = now

                // Bytes per second: 250000 received over 1.0 s gives 250000.
                val down = if (dt > 0) dRx / dt else 0.0
                val up = if (dt > 0) dTx / dt else 0.0
                downs.addLast(down.toFloat()); ups.addLast(up.toFloat())
                while (downs.size > 60) downs.removeFirst()
                while (ups.size > 60) ups.removeFirst()

                _live.value = LiveStats(true, stats.rx, stats.tx, down, up, stats.handshakeMillis,
                    downs.toList(), ups.toList())

                // Record.
                val day = LocalDate.now().toString()
                // Adds the deltas to the head session and to today's total; with no open session
                // nothing is recorded, not even the day total.
                _state.update { s ->
                    val open = s.current ?: return@update s
                    val updated = open.copy(
                        lastUpdate = now, rx = open.rx + dRx, tx = open.tx + dTx,
                        peakDown = maxOf(open.peakDown, down), peakUp = maxOf(open.peakUp, up),
                    )
                    s.copy(
                        sessions = listOf(updated) + s.sessions.drop(1),
                        days = s.days.toMutableMap().apply { put(day, getOrDefault(day, 0L) + dRx + dTx) },
                    )
                }
                // Runs on the state just updated, so limits see this pass's bytes.
                checkLimits()

                window.addLast(Triple(now, dTx, dRx))
                // Drops entries more than 45 s older than this pass.
                while (window.isNotEmpty() && now - window.first().first > Health.WINDOW_MS) window.removeFirst()

                // --- re-connector: only when the reason for the drop is away, so that a bad
                // server stays down instead of being hammered. ---
                val handshakeDue = Health.handshakeDue(stats.keepalive, stats.handshakeMillis, trafficAt)
                val sent = window.sumOf { it.second }
                val received = window.sumOf { it.third }
                val verdict = Health.problem(now, sessionAt, stats.handshakeMillis, sent, received, handshakeDue)

                // A null verdict means Health found no problem.
                if (verdict == null) {
                    // A handshake newer than the last reconnect proves the tunnel healthy again.
                    if (stats.handshakeMillis > lastReconnectAt) reconnects = 0
                } else if (!settling && !serverPaused && underlyingOnline() && !vpn.busy.value && store.wantOn &&
                    now - lastReconnectAt >= Health.backoff(reconnects)
                ) {
                    Log.i("MelnoZo", "Reconnecting: $verdict")
                    reconnects++
                    runCatching { vpn.restart() }
                    _state.update { s ->
                        val open = s.current ?: return@update s
                        s.copy(sessions = listOf(open.copy(reconnects = open.reconnects + 1)) + s.sessions.drop(1))
                    }
                    // The restarted tunnel is aged from now, with an empty window and no previous
                    // sample, so its old traffic and handshake gap do not count against it.
                    sessionAt = System.currentTimeMillis()
                    window.clear()
                    lastReconnectAt = now
                    prev = null
                }

                val app = context.applicationContext as MelnoZoApp
                // --- strict Private DNS, checked about every 5 s while the controller is idle ---
                if (!vpn.busy.value && now % 5_000 < 1_000) {
                    val dns = Safety.strictPrivateDns(context)
                    if (dns != null) {
                        Safety.switchOff(app, scope, 4203, "Private DNS blocks it", Safety.privateDnsMessage(dns))
                        delay(2_000)
                        // continue skips the rest of the pass, including the save, and the next
                        // pass then finds the tunnel down.
                        continue
                    }
                }

                // --- failing fast: no server answer at all after 25 s on a working Internet ---
                if (!settling && stats.handshakeMillis == 0L && now - sessionAt > Health.FIRST_ANSWER_MS &&
                    Safety.underlyingOnline(context, false) && !vpn.busy.value
                ) {
                    Safety.switchOff(app, scope, 4204, "no answer from the server",
                        "The MelnoZo server did not answer within 25 seconds of switching on.")
                    delay(2_000)
                    continue
                }

                // --- a server that stopped answering: tolerated for 1 minute on a working
                // underlying network, 5 minutes otherwise ---
                val online = Safety.underlyingOnline(context)
                if (!settling && Health.unanswered(now, sessionAt, stats.handshakeMillis, trafficAt) &&
                    (online || Safety.underlyingOnline(context, false))
                ) {
                    // The clock starts on the first unanswered pass and restarts whenever a pass
                    // is not unanswered.
                    if (unansweredSince == 0L) unansweredSince = now
                    // 60 s when the first network check passes, 300 s when only the second one
                    // does.
                    val tolerated = if (online) Health.DEAD_CONFIRM_MS else Health.DEAD_CONFIRM_UNVALIDATED_MS
                    if (now - unansweredSince >= tolerated && !vpn.busy.value) {
                        Safety.switchOff(app, scope, 4202, "no answer from the server",
                            "The MelnoZo server did not answer for 3 minutes.")
                        // Cleared so another switch-off needs the full wait again.
                        unansweredSince = 0L
                    }
                } else unansweredSince = 0L

                // --- nudge: at most one in flight, and none within two minutes of the last ---
                if (!settling && !nudging && now - sessionAt > Health.CHECK_FIRST_MS && now - lastNudgeAt > Health.CHECK_EVERY_MS &&
                    stats.handshakeMillis > 0
                ) {
                    nudging = true
                    // Launched separately so a slow nudge does not hold up the one-second pass;
                    // finally clears the guard even on failure or cancellation.
                    scope.launch {
                        try {
                            nudges++
                            nudgeTunnel(app)
                        } finally {
                            nudging = false
                        }
                    }
                    // The 2-minute gap counts from launch, not from completion.
                    lastNudgeAt = now
                }

                // --- Android-side facts about the tunnel, refreshed every 30 s -------------
                if (now - lastFlagsAt > FLAGS_EVERY_MS) {
                    // A null result is skipped, but the 30 s timer still advances.
                    vpn.androidFlags()?.let { store.recordAndroidFlags(it) }
                    lastFlagsAt = now
                }

                // A backgrounded app still refreshes the server's state every 5 minutes.
                if (!app.foreground.value && now - lastServerAt > SERVER_EVERY_MS) {
                    val host = store.server; val key = store.appKey
                    // Launched separately; the timer advances even when the host or key is
                    // missing, so the next try waits 5 minutes.
                    if (host != null && key != null) scope.launch { checkServerState(host, key) }
                    lastServerAt = now
                }

                if (now - lastStatusAt >= 5_000) {
                    StatusNotification.show(context, store, _live.value, _state.value.current)
                    MelnoZoTileService.refresh(context)
                    runCatching { MelnoZoWidget.render(context) }
                    lastStatusAt = now
                }
                // Counter changes are saved at most every 5 s; discrete changes like open, close
                // and flags are saved at once.
                if (now - lastSaveAt > 5_000) { ledger.save(_state.value); lastSaveAt = now }
                delay(1_000)
            }
        } catch (e: CancellationException) {
            // Rethrown so cancelling scope ends the loop; the generic catch below would otherwise
            // keep it running.
            throw e
        } catch (e: Exception) {
            // A failed pass is logged and the next one starts after a short pause.
            Log.w("MelnoZo", "Safety loop pass failed; carrying on", e)
            delay(2_000)
        }
    }

    /**
     * Called with the server's own state. Returns true when the tunnel was just turned off because
     * the account is paused.
     *
     * The month warning needs this call's [AppState.quotaBytes], so it is checked here rather than
     * in the loop.
     */
    fun onServerState(state: AppState): Boolean {
        // A failed response clears serverPaused, since it requires state.ok.
        serverPaused = state.ok && state.anyPause
        if (!state.ok) return false
        store.exitCity = state.city
        checkMonth(state)
        // If the tunnel is down or the controller is busy, nothing happens and pausedAnnounced
        // stays false, so a later state can still switch off.
        if (state.anyPause && vpn.up.value && !vpn.busy.value) {
            if (!pausedAnnounced) {
                pausedAnnounced = true
                // Announced once per pause; a repeat stays quiet.
                val app = context.applicationContext as MelnoZoApp
                Safety.switchOff(app, scope, 4201,
                    "paused by the server", state.message)
                return true
            }
        } else if (!state.anyPause) pausedAnnounced = false
        return false
    }

    /**
     * One notice when this month's use passes the warning share of the plan's allowance (the
     * tunnel then pauses at the limit until the 1st).
     */
    private fun checkMonth(state: AppState) {
        // Without a quota from the server there is nothing to warn about.
        val quota = state.quotaBytes ?: return
        val threshold = _state.value.limits.warnPercent
        val month = YearMonth.now().toString()
        // Warns only in the band between the threshold and the quota: a 10 GB quota at 80% warns
        // from 8 GB up to, but not at, 10 GB; the month key limits it to once a month.
        if (state.monthBytes >= quota * threshold / 100 && state.monthBytes < quota) {
            if (firstTime("m:$month:warn")) {
                Notifier.post(
                    context, 4040, "$threshold% of this month's VPN data used",
                    "${bytes(state.monthBytes)} of ${bytes(quota)}. " +
                        "The VPN pauses at the limit until the 1st, or until the limit is raised.",
                )
            }
        }
    }

    /**
     * The nudge: asks whether the internet works through the tunnel, and switches the tunnel off
     * after two failed checks in a row (checkInternet).
     */
    private suspend fun nudgeTunnel(app: MelnoZoApp) {
        checking.element = true
        checkInternet(failedChecks, app, checking)
    }

    // --- sessions ---

    private fun open(now: Long) {
        _state.update {
            // The network type is recorded once, when the session opens.
            val record = SessionRecord(now, network = networkType())
            // Only the three newest sessions are kept.
            it.copy(sessions = (listOf(record) + it.sessions).take(3))
        }
        ledger.save(_state.value)
    }

    private fun close(at: Long, reason: String) {
        _state.update {
            val open = it.current ?: return@update it
            // The end is never before the start, so the duration cannot be negative.
            val closed = open.copy(end = maxOf(at, open.start), reason = reason)
            it.copy(sessions = listOf(closed) + it.sessions.drop(1))
        }
        ledger.save(_state.value)
    }

    // --- local limits ---

    private fun checkLimits() {
        val state = _state.value
        val session = state.current ?: return
        val limits = state.limits
        // The session key uses its start time, so each session gets its own stop and warning; the
        // daily key uses the date.
        check("s:${session.start}", "session", session.total, limits.sessionMb, limits.warnPercent, limits)
        check("d:${LocalDate.now()}", "daily", state.today, limits.dayMb, limits.warnPercent, limits)
    }

    private fun check(key: String, kind: String, used: Long, limitMb: Int, threshold: Int, limits: Limits) {
        // A limit of 0 or less turns this check off.
        if (limitMb <= 0) return
        // 500 MiB gives 524288000 bytes.
        val limit = limitMb * MIB
        if (used >= limit) {
            // The stop fires once per key, so after the user switches back on, the same session or
            // day does not stop again.
            if (!firstTime("$key:stop")) return
            val whose = if (kind == "daily") "today's" else "this session's"
            if (limits.autoOff) {
                // Set before the switch-off, so the loop closes the session with this reason.
                stopReason = if (kind == "daily") "Daily limit reached" else "Session limit reached"
                this.scope.launch { runCatching { vpn.set(false) } }
                // The warning uses kind.hashCode() + 1, so it and the stop notice do not replace
                // each other.
                Notifier.post(
                    context, kind.hashCode(), "VPN turned off: ${bytes(limit)} used",
                    "You reached $whose limit of ${bytes(limit)}. Turn the VPN on again to carry on; " +
                        "it will not stop again for this ${if (kind == "daily") "day" else "session"}.",
                )
            } else {
                Notifier.post(context, kind.hashCode(), "${kind.replaceFirstChar { it.uppercase() }} limit reached",
                    "You used ${bytes(used)} of $whose limit of ${bytes(limit)}.")
            }
        } else if (used >= limit * threshold / 100) {
            if (firstTime("$key:warn")) {
                Notifier.post(context, kind.hashCode() + 1, "$threshold% of your $kind limit used",
                    "${bytes(used)} of ${bytes(limit)}${if (limits.autoOff) ". The VPN turns off at the limit." else "."}")
            }
        }
    }

    // --- the phone itself ---

    /** True when a network other than a VPN has validated Internet access. */
    private fun underlyingOnline(): Boolean {
        // Without a ConnectivityManager, or if the query throws, the answer is false.
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return runCatching {
            manager.allNetworks
                .mapNotNull { manager.getNetworkCapabilities(it) }
                .any {
                    it.hasTransport(NetworkCapabilities.TRANSPORT_VPN).not() &&
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }
        }.getOrDefault(false)
    }

    /** The kind of underlying network the phone is on, for the session record. */
    private fun networkType(): String {
        // An empty string means no known network type.
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return ""
        val active = runCatching {
            manager.allNetworks.mapNotNull { manager.getNetworkCapabilities(it) }
                .filter { it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
        }.getOrDefault(emptyList())
        // Wi-Fi wins over mobile data, which wins over Ethernet; unlike underlyingOnline,
        // validation is not required.
        return when {
            active.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) } -> "Wi-Fi"
            active.any { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) } -> "Mobile data"
            active.any { it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) } -> "Ethernet"
            else -> ""
        }
    }

    companion object {
        /**
         * Bytes in one mebibyte, used to turn the megabyte limits into bytes.
         */
        const val MIB = 1024 * 1024L
        const val FLAGS_EVERY_MS = 30_000L
        const val SERVER_EVERY_MS = 5 * 60_000L
    }
}
