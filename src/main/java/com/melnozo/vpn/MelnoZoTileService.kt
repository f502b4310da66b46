/*
 * The Quick Settings tile: shows whether the VPN is on and switches it. A tap does not switch the
 * tunnel itself, because turning on may need the system's VPN consent and turning off goes through
 * the app lock, and both need the activity: the tile sends MainActivity's TURN_ON or TURN_OFF
 * command to the Actions component instead, which does exactly what the in-app switch does.
 */
package com.melnozo.vpn

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** The VPN switch in Quick Settings. */
class MelnoZoTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        update()
    }

    override fun onTileAdded() {
        super.onTileAdded()
        update()
    }

    /** Shows on, off, switching, or "Set up" before there is a configuration. */
    private fun update() {
        val tile = qsTile ?: return
        val app = application as MelnoZoApp
        val setUp = app.store.config != null
        val up = app.vpn.up.value
        tile.label = getString(R.string.app_name)
        tile.icon = Icon.createWithResource(this, R.drawable.ic_tile)
        tile.state = when {
            // Inactive, not unavailable: an unavailable tile gets no taps, and this one opens setup.
            !setUp -> Tile.STATE_INACTIVE
            up -> Tile.STATE_ACTIVE
            else -> Tile.STATE_INACTIVE
        }
        tile.subtitleCompat(
            when {
                !setUp -> "Set up"
                app.vpn.busy.value -> "Switching…"
                up -> "On"
                else -> "Off"
            },
        )
        tile.updateTile()
    }

    override fun onClick() {
        super.onClick()
        val app = application as MelnoZoApp
        // Before setup there is nothing to switch: the tap opens the setup page.
        val intent = if (app.store.config == null) {
            Intent(this, MainActivity::class.java)
        } else {
            MainActivity.actionIntent(this, if (app.vpn.up.value) MainActivity.ACTION_TURN_OFF else MainActivity.ACTION_TURN_ON)
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // On a locked phone the VPN is only switched once the person has unlocked it.
        if (isLocked) unlockAndRun { open(intent) } else open(intent)
    }

    /** Opens [intent] and closes the Quick Settings panel. */
    private fun open(intent: Intent) {
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                // Android 14 accepts only a PendingIntent here.
                startActivityAndCollapse(
                    PendingIntent.getActivity(
                        this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                )
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(intent)
            }
        } catch (_: Exception) {
            // Without a Quick Settings panel to collapse, the command is still delivered.
            startActivity(intent)
        }
    }

    companion object {
        /** Asks the system to redraw the tile with the current state. */
        fun refresh(context: Context) {
            // Throws where no Quick Settings service is running; a stale tile is then harmless.
            runCatching {
                requestListeningState(context, ComponentName(context, MelnoZoTileService::class.java))
            }
        }
    }
}
