package com.melnozo.vpn

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as the launcher does. With -Dshot=FILE it saves the screen as a PNG: the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun launcherOpensTheSetupPage() {
        val screen = Screen.launch()
        assertTrue(screen.texts().toString(), screen.has("Set up your VPN"))
        assertTrue(screen.has("Paste"))
        assertTrue(screen.has("Scan QR code"))
        System.getProperty("shot")?.takeIf { it.isNotEmpty() }?.let { screen.shot(File(it)) }
    }
}
