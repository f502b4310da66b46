package com.melnozo.vpn

import android.graphics.drawable.Drawable

/**Per-app traffic. [total] = rx + tx, the "data used" figure. */
data class AppData(
    val packageName: String,
    val label: String,
    val icon: Drawable?,
    val rx: Long,
    val tx: Long,
) { val total: Long get() = rx + tx }
