package com.melnozo.vpn

/** A surface or action behind the app lock. */
enum class Guarded { Settings, VpnOff, LockSettings }
