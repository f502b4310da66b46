package com.melnozo.vpn

import android.graphics.drawable.Drawable

/**A launchable app, identified by its real package name plus whether it's a
 * system app. */
data class AppEntry(val packageName: String, val label: String, val icon: Drawable?, val system: Boolean)
