package com.melnozo.vpn

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The app lock's guard for the screen. MainActivity provides it; there is no default, so a screen
 * composed without it fails instead of running guarded actions unchecked.
 */
val LocalGuard = staticCompositionLocalOf<Guard> { error("LocalGuard is provided by MainActivity") }
