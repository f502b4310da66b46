/*
 * Runs under Robolectric against the real application object and checks how the app reaches the
 * user outside its own screens. It covers alerts that are posted only once notification permission
 * is granted, the ongoing status notification gated by a stored setting, the Quick Settings tile's
 * state and tap target, the home-screen widget's texts, and the dissolve effect without GLES 3.
 * Each test reads what Robolectric's shadows recorded, such as posted notifications, started
 * activities and widget views, rather than pixels. Tests write to the app's shared store, so the
 * order of writes to config and statusNotification decides what the next call sees.
 */
package com.melnozo.vpn

import android.Manifest
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melnozo.vpn.vaporize.LocalVaporizer
import com.melnozo.vpn.vaporize.VaporizeEffect
import com.melnozo.vpn.vaporize.VaporizeHost
import com.melnozo.vpn.vaporize.VaporizeSpec
import com.melnozo.vpn.vaporize.VaporizeState
import com.melnozo.vpn.vaporize.vaporizeCapture
import java.time.Duration
import kotlinx.coroutines.runBlocking
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The VPN engine stand-in and the surfaces outside the app: alerts, the status notification
 * (job 11), the Quick Settings tile (job 9) and the widget (job 10).
 */
@RunWith(RobolectricTestRunner::class)
class SystemSurfacesTest {
    /**
     * A getter, so each use fetches the application Robolectric created for the current test.
     */
    private val app: MelnoZoApp get() = RuntimeEnvironment.getApplication() as MelnoZoApp
    /**
     * The shadow records every posted and cancelled notification, so tests can count them and look
     * them up by id.
     */
    private val notifications get() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @After
    fun clearProperties() {
        // Clears the traffic-figures property after each test, so readings from one test do not
        // leak into the next.
        System.clearProperty("melnozo.wg.stats")
    }

    @Test
    fun notifierPostsOnlyWhenAllowedAndOpensTheApp() {
        // Robolectric grants no runtime permissions by default, so this post must be a no-op and
        // the count stays 0.
        assertFalse(Notifier.allowed(app))
        Notifier.post(app, 4200, "VPN disconnected", "Connection lost")
        assertEquals(0, notifications.size())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(Notifier.allowed(app))
        Notifier.post(app, 4200, "VPN disconnected", "Connection lost")
        // The id given to post is the key used to find the notification again.
        val n = notifications.getNotification(4200)
        assertEquals("VPN disconnected", n.extras.getString(Notification.EXTRA_TITLE))
        // The shadow of the PendingIntent keeps the Intent it wraps, which is how the tap target
        // is checked.
        assertEquals(MainActivity::class.java.name,
            shadowOf(n.contentIntent).savedIntent.component?.className)

        val settings = Safety.vpnSettings(app, 7)
        // The trailing pair becomes the notification's only action, labelled "VPN settings" and
        // firing the intent from Safety.vpnSettings.
        Notifier.post(app, 7, "VPN switched off: x", "why", null, "VPN settings" to settings)
        val m = notifications.getNotification(7)
        assertEquals("VPN settings", m.actions.single().title)
        assertNotNull(m.contentIntent)
    }

    @Test
    fun statusNotificationFollowsTheSetting() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The recorder's first pass (tunnel down) cancels the notification once; let it go by.
        Thread.sleep(500)
        // A session that began a minute ago, with 3000 bytes received and 1000 sent, passed
        // directly instead of taken from the recorder.
        val session = SessionRecord(System.currentTimeMillis() - 60_000, rx = 3000, tx = 1000)
        app.store.statusNotification = false
        // With the setting off, show posts nothing even though permission is granted.
        StatusNotification.show(app, app.store, app.recorder.live.value, session)
        assertEquals(0, notifications.size())

        app.store.statusNotification = true
        StatusNotification.show(app, app.store, app.recorder.live.value, session)
        val n = notifications.allNotifications.single()
        assertEquals("VPN on", n.extras.getString(Notification.EXTRA_TITLE))
        // flags is a bit set, so the ongoing bit is tested with a mask.
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("this session"))

        StatusNotification.cancel(app)
        assertEquals(0, notifications.size())
    }

    @Test
    fun tileShowsTheStateAndSendsTheCommand() {
        // The service is created without being bound, so onStartListening is called by hand, as
        // the system would call it when the tile is shown.
        val service = Robolectric.buildService(MelnoZoTileService::class.java).create().get()
        service.onStartListening()
        // The tile is redrawn on request, not only while Quick Settings is open.
        val info = app.packageManager.getServiceInfo(ComponentName(app, MelnoZoTileService::class.java), PackageManager.GET_META_DATA)
        assertTrue(info.metaData.getBoolean(TileService.META_DATA_ACTIVE_TILE))
        // Not set up: nothing to switch, yet tappable: the tap opens the app.
        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)
        service.onClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        // A null action means a plain launch of the main screen, not a command.
        assertNull(open.action)

        // A non-empty config counts as set up; the tile stays inactive because the tunnel is still
        // down.
        app.store.config = "[Interface]\n"
        service.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)
        service.onClick()
        val on = shadowOf(app).nextStartedActivity
        // Once set up, a tap starts the Actions component with ACTION_TURN_ON instead of opening
        // the main screen.
        assertEquals("com.melnozo.vpn.Actions", on.component?.className)
        assertEquals(MainActivity.ACTION_TURN_ON, on.action)
        MelnoZoTileService.refresh(app)
    }

    @Test
    fun widgetShowsStateAndDetail() {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val id = manager.createWidget(MelnoZoWidget::class.java, R.layout.widget)
        // Looks up the widget's current view on every call, so texts read after render show the
        // new state.
        fun text(view: Int) = manager.getViewFor(id).findViewById<TextView>(view)!!.text.toString()
        assertEquals("Not set up", text(R.id.widget_state))

        app.store.config = "[Interface]\n"
        // render is called directly after the config change; nothing in this test redraws the
        // widget on its own.
        MelnoZoWidget.render(app)
        assertEquals("VPN off", text(R.id.widget_state))
        assertTrue(text(R.id.widget_detail).startsWith("Today "))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun vaporizeFallsBackToThePlainSwapWithoutGles3() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        // Captured inside composition through LocalVaporizer, so the test can drive the effect
        // itself.
        var effect: VaporizeEffect? = null
        val state = VaporizeState()
        controller.get().setContent {
            VaporizeHost {
                effect = LocalVaporizer.current
                Box(Modifier.size(120.dp, 40.dp).vaporizeCapture(state).background(Color.Red))
            }
        }
        controller.start().resume().visible()
        // 200 ms of main-looper time lets the first composition and layout run before the effect
        // is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // The host owns an effect, but without GLES 3 it attaches no surface.
        val vaporizer = effect!!
        assertFalse(VaporizeEffect.canAnimate(controller.get()))
        var swaps = 0
        // The dissolve then finishes at once: the swap still happens, exactly once.
        assertTrue(runBlocking { state.vaporize(vaporizer, VaporizeSpec.bannerCycle) { swaps++ } })
        assertEquals(1, swaps)
        // Takes the activity through its lifecycle to the end, so its composition is disposed
        // before the next test.
        controller.pause().stop().destroy()
    }
}
