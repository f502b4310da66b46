/*
 * The application: it owns the app-wide objects every screen, service and the recorder share,
 * and knows whether the app is on screen. The recorder starts with the process and runs on
 * [MelnoZoApp.scope] for as long as the process lives.
 */
package com.melnozo.vpn

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The app-wide store, VPN controller and recorder. */
class MelnoZoApp : Application() {
    lateinit var store: Store
        private set
    lateinit var vpn: VpnController
        private set
    lateinit var recorder: Recorder
        private set

    /** Lives as long as the process; a failing child does not cancel the others. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _foreground = MutableStateFlow(false)
    /** True while an activity of the app is started. */
    val foreground: StateFlow<Boolean> = _foreground

    private val _visits = MutableStateFlow(0)
    /** How many times the app came to the foreground: 1 on the first, one more on each return. */
    val visits: StateFlow<Int> = _visits

    override fun onCreate() {
        super.onCreate()
        store = Store(this)
        vpn = VpnController(this, store)
        recorder = Recorder(this, vpn, store)
        // The recorder's start closes a session left open only when the tunnel is really down.
        vpn.refresh()
        recorder.start(scope)
    }

    /** Only emulated processes (tests) end this way; a phone's process is simply killed. */
    override fun onTerminate() {
        scope.cancel()
        super.onTerminate()
    }

    /** Called by MainActivity as it starts and stops. */
    fun setForeground(on: Boolean) {
        if (on && !_foreground.value) _visits.value++
        _foreground.value = on
    }
}
