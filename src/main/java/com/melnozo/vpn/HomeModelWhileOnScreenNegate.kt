package com.melnozo.vpn

/** Predicate used by whileOnScreen: passes on false. */
internal val whileOnScreenIsFalse: suspend (Boolean) -> Boolean = { !it }
