/*
 * The ongoing "VPN on" notification the recorder refreshes every 5 s while the tunnel is up, when
 * the person turned it on in More. It shows the session's running time, its data and the current
 * speeds, on its own quiet channel, and is cancelled when the tunnel goes down or the setting is
 * turned off.
 */
package com.melnozo.vpn

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** The status notification while the VPN is up. */
object StatusNotification {
    /** One id, so each refresh replaces the notification in place. */
    private const val ID = 4100

    /** A low-importance channel: no sound, no pop-up, only the icon in the status bar. */
    private const val CHANNEL = "status"

    /**
     * Shows or refreshes the notification from [live] and the open [session]. With the setting
     * off, or posting not allowed, any notification still shown is removed instead.
     */
    fun show(context: Context, store: Store, live: LiveStats, session: SessionRecord?) {
        if (!store.statusNotification || !Notifier.allowed(context)) {
            cancel(context)
            return
        }
        Notifier.channel(context, CHANNEL, "VPN status", NotificationManagerCompat.IMPORTANCE_LOW)
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle("VPN on")
            .setContentText("↓ ${speed(live.down)}  ↑ ${speed(live.up)}" +
                (session?.let { " · ${bytes(it.total)} this session" } ?: ""))
            .setContentIntent(Notifier.openApp(context, ID))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
        // The session's start drives the system's own running clock, so the time stays right
        // between the 5 s refreshes.
        if (session != null) builder.setWhen(session.start).setShowWhen(true).setUsesChronometer(true)
        else builder.setShowWhen(false)
        try {
            NotificationManagerCompat.from(context).notify(ID, builder.build())
        } catch (_: SecurityException) {
            // Permission withdrawn since the check: nothing is shown.
        }
    }

    /** Removes the notification; harmless when none is shown. */
    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(ID)
    }
}
