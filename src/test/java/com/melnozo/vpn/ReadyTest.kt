package com.melnozo.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 28: the ready checklist lists what stands in the VPN's way, fixes it and keeps a tick. */
@RunWith(RobolectricTestRunner::class)
class ReadyTest {
    @Test
    fun batteryItemIsListedOpensItsSettingAndGoesOnceTicked() {
        val app = RuntimeEnvironment.getApplication()
        val item = Ready.check(app, vpnOn = false).single()
        assertEquals("battery", item.id)
        Ready.fix(app, item)
        assertNotNull(shadowOf(app).nextStartedActivity)
        Ready.tick(app, item.id)
        assertEquals(emptyList<Ready.Item>(), Ready.check(app, vpnOn = false))
    }
}
