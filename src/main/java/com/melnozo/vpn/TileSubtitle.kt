package com.melnozo.vpn

import android.os.Build
import android.service.quicksettings.Tile

/**
 * Sets the tile subtitle where `Tile.setSubtitle` exists (API 29+); does nothing on older versions.
 */
internal fun Tile.subtitleCompat(text: String) {
    // Older platforms lack setSubtitle, so calling it there would fail at runtime.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) subtitle = text
}
