package com.melnozo.vpn

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 7 and 8: commands through the Actions component, and the app lock's rules. */
@RunWith(RobolectricTestRunner::class)
class CommandsTest {
    private val app: MelnoZoApp get() = RuntimeEnvironment.getApplication() as MelnoZoApp

    @Before
    fun setUp() {
        Stub.start()
        Stub.setUpAnna(app)
        runBlocking { app.vpn.set(true) }
    }

    @After
    fun tearDown() = Stub.stop()

    @Test
    fun turnOffIsIgnoredOnTheExportedEntryAndRunsThroughActions() {
        val exported = Screen.launch(Intent("com.melnozo.vpn.action.TURN_OFF").setClassName(app, MainActivity::class.java.name))
        exported.idle(500)
        assertTrue(app.vpn.up.value)
        val actions = Screen.launch(MainActivity.actionIntent(app, "com.melnozo.vpn.action.TURN_OFF"))
        assertTrue(actions.waitFor { !app.vpn.up.value })
    }

    @Test
    fun lockGuardsByLevelAndForgivesWithinTheGraceWindow() {
        var level = 1
        var now = 0L
        val lock = AppLock({ level }, { now })
        assertTrue(lock.needsAuth(Guarded.Settings))
        assertFalse(lock.needsAuth(Guarded.VpnOff))
        assertTrue(lock.needsAuth(Guarded.LockSettings))
        level = 2
        assertTrue(lock.needsAuth(Guarded.VpnOff))
        lock.unlocked()
        now = AppLock.GRACE_MILLIS - 1
        assertFalse(lock.needsAuth(Guarded.LockSettings))
        now = AppLock.GRACE_MILLIS
        assertTrue(lock.needsAuth(Guarded.VpnOff))
    }
}
