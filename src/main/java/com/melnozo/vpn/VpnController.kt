/*
 * Switches a WireGuard tunnel on and off through GoBackend and publishes whether it is up, and
 * whether a switch is running, as StateFlows. set() and restart() run one at a time under a single
 * mutex, raise busy and hand the work to apply(). apply() retries applyOnce() on two start
 * failures and logs every outcome through the store. applyOnce() parses the stored config,
 * excludes the bypass apps that are still installed, and passes the result to the backend. The
 * store holds the shared state (config, bypass list, wantOn, time of the last by-hand OFF), while
 * refresh() and stats() query the backend without taking the mutex.
 */
package com.melnozo.vpn

import android.content.Context
import android.os.Build
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.Interface
import java.io.BufferedReader
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** WireGuard's GoBackend does the on/off work and reports the real state. */
class VpnController(context: Context, private val store: Store) {

    /**
     * The application context outlives any Activity that was passed in, so the backend and the
     * package-manager checks can keep using it.
     */
    private val app = context.applicationContext
    private val backend = GoBackend(app)

    /**
     * Three places write this: the tunnel's state callback, applyOnce() after setState, and
     * refresh(). Whichever writes last wins.
     */
    private val _up = MutableStateFlow(false)
    val up: StateFlow<Boolean> = _up

    /** True only while an apply() in this process is in flight. */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    /** One switch action at a time: a second tap must not interleave. */
    private val gate = Mutex()

    // Persistent keepalive of the first peer in the config.
    @Volatile private var keepalive = 0

    /**
     * The one Tunnel identity that every backend call receives, so setState, getState and
     * getStatistics all refer to the same tunnel.
     */
    private val tunnel = object : Tunnel {
        override fun getName() = NAME
        override fun onStateChange(newState: Tunnel.State) {
            _up.value = newState == Tunnel.State.UP
        }
    }

    /** Android's always-on and lockdown settings for this VPN, or null
     *  below Android 10 or when the backend cannot tell. */
    fun androidFlags(): AndroidVpnFlags? {
        if (Build.VERSION.SDK_INT < 29) return null
        // Any backend error here is turned into null instead of being raised.
        return runCatching {
            AndroidVpnFlags(backend.isAlwaysOn(), backend.isLockdownEnabled())
        }.getOrNull()
    }

    /** Whether a by-hand OFF happened less than OFF_GRACE_MS ago. */
    fun offByHandRecently(now: Long = System.currentTimeMillis()): Boolean =
        now - store.offByHandAt < OFF_GRACE_MS

    /**
     * Bring the tunnel up or down. A turn-on that fails because
     * Android did not start the VPN service or the server's name
     * could not be resolved is retried up to three times; any other
     * failure is raised at once.
     */
    suspend fun set(on: Boolean, byHand: Boolean = true) = gate.withLock {
        // Set only after the lock is taken, so a second caller that is waiting does not cause busy
        // to be reported twice over.
        _busy.value = true
        try {
            // A by-hand OFF starts OFF_GRACE_MS in which the app does
            // not turn itself on, and clears wantOn.
            if (!on && byHand) {
                // Recorded before apply() runs, so the grace period and wantOn = false stay in
                // place even if the OFF then fails.
                store.offByHandAt = System.currentTimeMillis()
                store.wantOn = false
            }
            apply(on, byHand)
        } finally {
            _busy.value = false
        }
    }

    private suspend fun apply(on: Boolean, byHand: Boolean) =
        withContext(Dispatchers.IO) {
            val how = if (byHand) "by hand" else "by the app"
            val t0 = System.currentTimeMillis()
            var attempt = 0
            while (true) {
                // Counts from 1. Attempts 1 to 3 may retry, and attempt 4 always throws, which
                // gives at most four tries.
                attempt++
                val failure = try {
                    applyOnce(on, byHand)
                    store.logSwitch(
                        "${if (on) "on" else "off"} $how: ok" +
                            " in ${System.currentTimeMillis() - t0} ms" +
                            if (attempt > 1) " (attempt $attempt)" else "")
                    // Returns from withContext, which ends the loop after the first success.
                    return@withContext
                } catch (e: BackendException) {
                    val retryable = setOf(
                        BackendException.Reason.UNABLE_TO_START_VPN,
                        BackendException.Reason.DNS_RESOLUTION_FAILURE,
                    )
                    // Only a turn-on is retried. A failing OFF with either reason is raised at
                    // once.
                    val retry = on && e.reason in retryable
                    store.logSwitch(
                        "${if (on) "on" else "off"} $how: ${e.reason}" +
                            if (retry && attempt < 4) ", retrying" else "")
                    if (!retry || attempt >= 4) throw PlatformException(describe(e))
                    // The caught exception becomes the value of the try expression, and its reason
                    // picks the pause below.
                    e
                } catch (e: Exception) {
                    // Any other failure is logged with its class name and rethrown unchanged,
                    // never retried. trim() drops the trailing space when the message is null.
                    store.logSwitch(
                        "${if (on) "on" else "off"} $how: " +
                            "${e.javaClass.simpleName} ${e.message ?: ""}".trim())
                    throw e
                }

                // Escalating pause
                delay(if (failure.reason == BackendException.Reason.UNABLE_TO_START_VPN)
                    800L else 1500L * attempt)
            }
        }

    private suspend fun applyOnce(on: Boolean, byHand: Boolean) =
        withContext(Dispatchers.IO) {
                // Without a stored config the call fails before the backend is touched.
                val bundle = store.config
                    ?: throw PlatformException("Set up the VPN first.")

                // Checked only on the way up.
                if (on) Safety.strictPrivateDns(app)
                    ?.let { throw PlatformException(Safety.privateDnsMessage(it)) }

                // The config as WireGuard wants to receive it: with
                // the apps of the bypass list written as
                // 'excluded applications'. Each name is checked
                // against the package manager: an app that is no
                // longer installed is left out.
                var config = Config.parse(BufferedReader(StringReader(bundle)))
                // Refreshed on every attempt and read by stats(). It is 0 when there is no peer or
                // it sets no keepalive.
                keepalive = config.peers.firstOrNull()
                    ?.persistentKeepalive?.orElse(0) ?: 0
                // getApplicationInfo throwing counts as "not installed", so that name is dropped
                // from the set.
                val bypass = store.bypassApps
                    .filter { runCatching { app.packageManager.getApplicationInfo(it, 0) }.isSuccess }
                    .toSet()
                if (bypass.isNotEmpty()) {
                    val iface = config.`interface`
                    // The interface is rebuilt field by field. Only the fields copied here carry
                    // over, and the exclusion list is added on top.
                    val b = Interface.Builder()
                    b.setKeyPair(iface.keyPair)
                    b.addAddresses(iface.addresses)
                    b.addDnsServers(iface.dnsServers)
                    b.addDnsSearchDomains(iface.dnsSearchDomains)
                    iface.listenPort.ifPresent { b.setListenPort(it) }
                    iface.mtu.ifPresent { b.setMtu(it) }
                    b.excludeApplications(bypass)
                    // Peers are reused as parsed. Only the interface changes.
                    config = Config.Builder()
                        .setInterface(b.build())
                        .addPeers(config.peers)
                        .build()
                }

                // setState returns the resulting state, so _up is set here without waiting for the
                // callback.
                val state = backend.setState(tunnel, Tunnel.State.of(on), config)
                _up.value = state == Tunnel.State.UP
                // wantOn only after a success, and only for a
                // by-hand switch.
                if (byHand) store.wantOn = on
        }

    /**
     * Tear the tunnel down and bring it back up, but only when it is
     * wanted on and currently up.
     */
    suspend fun restart() = gate.withLock {
        // Returns silently without raising busy when the tunnel is not wanted or not up.
        if (!store.wantOn || !_up.value) return@withLock
        _busy.value = true
        try {
            // Both steps use byHand = false, so no grace period starts and wantOn is unchanged. If
            // the down step throws, the up step is skipped.
            apply(false, byHand = false)
            apply(true, byHand = false)
        } finally {
            _busy.value = false
        }
    }

    /** Ask the service which state the tunnel is really in. */
    fun refresh() {
        // A backend error counts as DOWN.
        _up.value = runCatching { backend.getState(tunnel) }.getOrDefault(Tunnel.State.DOWN) == Tunnel.State.UP
    }

    /** Byte totals and last handshake of the tunnel, or null when
     *  it is not up or the service does not answer: a statistics
     *  query must never break anything. */
    fun stats(): TunnelStats? = runCatching {
        // Returning null from runCatching gives a null result with no statistics query.
        if (backend.getState(tunnel) != Tunnel.State.UP) return@runCatching null
        val s = backend.getStatistics(tunnel)
        // Only the first peer's handshake is reported. It is 0L when there are no peers.
        val peer = s.peers().firstOrNull()?.let { s.peer(it) }
        TunnelStats(
            rx = s.totalRx(),
            tx = s.totalTx(),
            handshakeMillis = peer?.latestHandshakeEpochMillis() ?: 0L,
            keepalive = keepalive,
        )
    }.getOrNull()

    companion object {
        // The tunnel name that the backend sees.
        const val NAME = "melnozo"

        /** Silence time after a by-hand OFF, in milliseconds. */
        const val OFF_GRACE_MS = 15L * 60L * 1000L

        /** Named plain, mapped from BackendException.Reason; this is
         * what reaches the user. */
        fun describe(e: BackendException): String = when (e.reason) {
            // Each listed reason gets its own sentence. Any other reason falls through to a
            // generic line naming it.
            BackendException.Reason.VPN_NOT_AUTHORIZED ->
                "Android has not allowed MelnoZo to make a VPN connection. Another VPN app may hold the permission: tap the switch again and choose OK, or turn the other VPN off."
            BackendException.Reason.UNABLE_TO_START_VPN ->
                "Android did not start the VPN service in time, three times over. Battery saving can delay it: try again in a moment."
            BackendException.Reason.DNS_RESOLUTION_FAILURE ->
                "The server's name could not be looked up on this network. Check the connection (or its DNS filter) and try again."
            BackendException.Reason.TUN_CREATION_ERROR ->
                "Android could not create the VPN interface. Is another VPN running? Turn it off and try again."
            BackendException.Reason.TUNNEL_MISSING_CONFIG ->
                "Set up the VPN first."
            // Shows the first format argument carried by the exception, or null when it carries
            // none.
            BackendException.Reason.GO_ACTIVATION_ERROR_CODE ->
                "The tunnel engine refused the configuration (code ${e.format.firstOrNull()}). Make new keys from the admin panel."
            else ->
                "WireGuard reported ${e.reason}."
        }
    }
}
