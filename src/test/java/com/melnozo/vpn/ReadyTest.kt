package com.melnozo.vpn

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 28: the ready card lists what stands in the VPN's way, opens its setting and goes once ticked. */
@RunWith(RobolectricTestRunner::class)
class ReadyTest {
    @Test
    fun batteryItemIsListedOpensItsSettingAndGoesOnceTicked() {
        val screen = Screen.launch()
        // The card checks the phone once the window (composed by then) has focus.
        screen.idle()
        screen.activity.window.decorView.dispatchWindowFocusChanged(true)
        assertTrue(screen.texts().toString(), screen.waitFor(5) { screen.has("Before you switch on") })
        assertTrue(screen.has("Let the VPN stay on in the background"))
        screen.click("Open the setting")
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        screen.click("Mark as done")
        assertTrue(screen.texts().toString(), screen.waitFor(5) { !screen.has("Before you switch on") })
    }
}
