/*
 * The home-screen widget (R.layout.widget): whether the VPN is on and one line of detail, the open
 * session's data and time while it is on, today's total while it is off. The recorder and the home
 * model call render on every tunnel change and with the status refresh; a tap opens the app.
 */
package com.melnozo.vpn

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/** The VPN state on the home screen. */
class MelnoZoWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        render(context)
    }

    companion object {
        /** Redraws every placed widget from the tunnel's state and the recorder's ledger. */
        fun render(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(context, MelnoZoWidget::class.java))
            // No widget on the home screen: nothing to draw.
            if (ids.isEmpty()) return
            val app = context.applicationContext as MelnoZoApp
            val up = app.vpn.up.value
            val ledger = app.recorder.state.value
            val session = ledger.current
            val now = System.currentTimeMillis()
            val (state, detail) = when {
                app.store.config == null -> "Not set up" to "Tap to set up the VPN"
                app.vpn.busy.value -> "Switching…" to if (up) "Turning off" else "Turning on"
                up && session != null ->
                    "VPN on" to "${bytes(session.total)} · ${duration(session.durationMillis(now))}"
                up -> "VPN on" to "Connected"
                else -> "VPN off" to "Today ${bytes(ledger.today)}"
            }
            val views = RemoteViews(context.packageName, R.layout.widget).apply {
                setInt(R.id.widget_root, "setBackgroundResource",
                    if (up) R.drawable.widget_bg_on else R.drawable.widget_bg_off)
                setImageViewResource(R.id.widget_icon,
                    if (up) R.drawable.ic_shortcut_on else R.drawable.ic_shortcut_off)
                setTextViewText(R.id.widget_state, state)
                setTextViewText(R.id.widget_detail, detail)
                setOnClickPendingIntent(
                    R.id.widget_root,
                    PendingIntent.getActivity(
                        context, 0,
                        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                )
            }
            manager.updateAppWidget(ids, views)
        }
    }
}
