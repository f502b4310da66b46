/*
 * Names four display states, declared in the order their ordinals follow.
 */
package com.melnozo.vpn

internal enum class Look {
    Off,
    Connecting,
    On,
    Paused,
}
