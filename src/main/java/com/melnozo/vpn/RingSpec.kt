package com.melnozo.vpn

import androidx.compose.ui.graphics.Color

/** One ring of a dial: how full it is and the colour of its arc. */
data class RingSpec(val progress: Float?, val color: Color)
