/*
 * Hosts the Compose home screen and routes everything that reaches it (VPN consent, app-lock
 * confirmation, QR scans, notification permission and incoming intents) into the shared HomeModel.
 * The toggle turns the VPN off only through the guard, which checks the lock and may call confirm
 * first, while turning on goes through switchOn and the system consent dialog. confirm uses
 * BiometricPrompt on API 30 and later. Earlier versions use the OS credential screen, and the
 * pending action waits in afterCredential until that screen's result arrives. handle reads both
 * the launch intent and later intents, and clears each command or link once it has run.
 */
package com.melnozo.vpn

import android.Manifest
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.melnozo.vpn.vaporize.VaporizeHost
import kotlinx.coroutines.launch

/**
 * The Compose screen in front of the VPN engine: it asks for VPN consent, guards sensitive actions
 * behind the app lock, scans configuration codes and opens incoming links.
 */
class MainActivity : ComponentActivity() {
    /** The screen's model. */
    internal val model: HomeModel by viewModels()

    /** The app lock, reading its level from the store. */
    private val lock by lazy { AppLock({ (application as MelnoZoApp).store.lockLevel }) }

    /** Waits for VpnService.prepare's consent dialog to answer. */
    private val consent = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) model.turnOn() else model.permissionRefused()
    }

    /** Runs an action straight away, or after the user confirms when the lock asks for it. */
    private val guard = Guard { kind, reason, action ->
        if (lock.needsAuth(kind)) confirm(reason) { lock.unlocked(); action() } else action()
    }

    /** The OS credential screen used before Android 11; on success it runs [afterCredential]. */
    private val credential = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val after = afterCredential
        // The slot is emptied before anything runs, so a later credential result cannot replay an
        // old action. A cancelled screen simply drops it.
        afterCredential = null
        if (result.resultCode == RESULT_OK) {
            // Same order as the guard's biometric path: the lock is marked unlocked first, then
            // the action runs.
            lock.unlocked()
            after?.invoke()
        }
    }

    /** Android 13+ asks before posting notifications. The answer itself is not needed. */
    private val notifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    /** Reads the code shown in Admin › VPN. */
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let(model::useCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Night mode is read from the current configuration's uiMode bits before the content is
        // set.
        XG.setDark(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
        // Draw behind the system bars; the screen's own padding keeps content clear of them.
        enableEdgeToEdge()
        // Runs for the launch intent on every create, including recreation. Commands clear their
        // own action, so they are not repeated.
        handle(intent)

        lifecycleScope.launch {
            // repeatOnLifecycle cancels observeUi when the activity stops and starts it again on
            // the next start.
            repeatOnLifecycle(Lifecycle.State.STARTED) { model.observeUi() }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Every emission of askToNotify leads to a permission check, which on older
                // versions does nothing.
                model.askToNotify.collect { askNotifications() }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // After setup the VPN goes on the same way as from the switch: through the
                // system's consent dialog when it is needed.
                model.askToTurnOn.collect { switchOn() }
            }
        }

        setContent {
            MelnoZoTheme {
                // Provides the guard to the whole tree, so any screen below can wrap a sensitive
                // action in the same lock check.
                CompositionLocalProvider(LocalGuard provides guard) {
                    VaporizeHost {
                        HomeScreen(
                            model = model,
                            onToggle = {
                                if (model.ui.value.on) {
                                    // Only switching off is guarded here. Switching on needs no
                                    // lock check, only the system's VPN consent.
                                    guard.run(Guarded.VpnOff, "Turn the VPN off") { model.turnOff() }
                                } else {
                                    switchOn()
                                }
                            },
                            onScan = ::scan,
                            onAllowNotifications = ::askNotifications,
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is handled directly. getIntent() still returns the original, because
        // setIntent is not called.
        handle(intent)
    }

    /** Opens the scanner for a QR configuration code. */
    internal fun scan() = scanner.launch(
        ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt("Scan the code in Admin › VPN")
            .setBeepEnabled(false)
            .setOrientationLocked(false)
    )

    /** Tells the app it is in the foreground. */
    override fun onStart() {
        super.onStart()
        (application as MelnoZoApp).setForeground(true)
    }

    /** Tells the app it left the foreground, unless the activity is only being recreated. */
    override fun onStop() {
        super.onStop()
        // During a rotation or other configuration change the activity stops and is recreated, so
        // the app keeps its foreground flag.
        if (!isChangingConfigurations) (application as MelnoZoApp).setForeground(false)
    }

    /**
     * Asks for biometrics or the device credential, then runs [ok]. On a device without a
     * screen lock, [ok] runs straight away.
     */
    private fun confirm(reason: String, ok: () -> Unit) {
        val km = getSystemService(KeyguardManager::class.java)
        // With no keyguard service or no secure lock screen there is nothing to confirm against,
        // so the action runs at once.
        if (km == null || !km.isDeviceSecure) return ok()

        // setAllowedAuthenticators with BIOMETRIC_WEAK or DEVICE_CREDENTIAL needs API 30.
        if (Build.VERSION.SDK_INT >= 30) {
            val prompt = BiometricPrompt.Builder(this)
                .setTitle("Confirm it's you")
                .setSubtitle(reason)
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                )
                .build()
            // Only success is handled. An error, a failed attempt or a dismissal leaves the action
            // unrun.
            prompt.authenticate(CancellationSignal(), mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(
                        result: BiometricPrompt.AuthenticationResult?,
                    ) = ok()
                })
            return
        }

        // On API 29 and below the deprecated credential intent is used. It is null when no
        // credential is set, and then the action runs directly.
        @Suppress("DEPRECATION")
        val intent = km.createConfirmDeviceCredentialIntent("Confirm it's you", reason)
            ?: return ok()
        // Only one action can wait at a time. A second confirm before the result arrives replaces
        // the first.
        afterCredential = ok
        credential.launch(intent)
    }

    /** What to run once the credential screen reports success. */
    private var afterCredential: (() -> Unit)? = null

    /** Android 13+ needs a runtime permission to post notifications; earlier versions already have it. */
    internal fun askNotifications() {
        // Before API 33 no permission is needed. On 33 and later the request is made only if
        // posting is not yet allowed.
        if (Build.VERSION.SDK_INT >= 33 && !Notifier.allowed(this)) {
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /** Hands the tunnel to the system's consent dialog, and to the engine once granted. */
    internal fun switchOn() {
        // prepare returns null once the user has already granted VPN consent, so the engine can
        // start without a dialog.
        val consentIntent = VpnService.prepare(this)
        if (consentIntent != null) {
            // The model is told before the dialog opens, so it can show the pending state. The
            // result callback then calls turnOn or permissionRefused.
            model.consentRequested()
            consent.launch(consentIntent)
        } else {
            model.turnOn()
        }
    }

    /** Runs a command sent through [ACTIONS], or opens a join link. */
    private fun handle(intent: Intent?) {
        // Commands are only honoured when addressed to the Actions component; the exported entry ignores them.
        if (intent?.action in setOf(ACTION_TURN_ON, SPEED_TEST, ACTION_TURN_OFF) &&
            intent?.component?.className != ACTIONS
        ) {
            // The action is cleared so a recreated activity does not log or test the same intent
            // again.
            Log.w("MelnoZo", "Ignored ${intent?.action} sent to the exported entry")
            intent?.action = null
            return
        }

        if (intent?.action == ACTION_TURN_ON) {
            intent.action = null // once only, across configuration changes
            // Nothing happens if setup is not finished or the VPN is already on, so repeating the
            // command is harmless.
            if ((application as MelnoZoApp).store.isSetUp() && !model.ui.value.on) switchOn()
            return
        }

        if (intent?.action == SPEED_TEST) {
            intent.action = null
            model.showTab(3)
            model.runSpeedTest()
            return
        }

        // Guarded the same way as the in-app switch.
        if (intent?.action == ACTION_TURN_OFF) {
            intent.action = null
            guard.run(Guarded.VpnOff, "Turn the VPN off") {
                // The state is checked again inside the action because it may change while the
                // user confirms.
                if (model.ui.value.on) model.turnOff()
            }
            return
        }

        // Links under /vpn/setup/ and /vpn/app open the app; a melnozo:// form carrying a
        // "link" parameter is accepted too.
        val data = intent?.data ?: return
        val path = data.path.orEmpty()
        val link = when {
            data.scheme == "melnozo" && (data.host == "setup" || data.host == "app") ->
                data.getQueryParameter("link")
            path.startsWith("/vpn/setup/") || path.startsWith("/vpn/app") -> data.toString()
            else -> null
        }
        if (link != null) model.openLink(link)
        // The data is cleared even when no link matched, so recreation never opens it twice.
        intent.data = null
    }

    companion object {
        const val ACTION_TURN_ON = "com.melnozo.vpn.action.TURN_ON"

        const val ACTION_TURN_OFF = "com.melnozo.vpn.action.TURN_OFF"
        private const val SPEED_TEST = "com.melnozo.vpn.action.SPEED_TEST"
        private const val ACTIONS = "com.melnozo.vpn.Actions"

        /** An intent for [action], addressed to the Actions component. */
        fun actionIntent(context: Context, action: String): Intent =
            Intent().setComponent(ComponentName(context.packageName, ACTIONS)).setAction(action)
    }

}
