package com.melnozo.vpn

/** Predicate used by whileOnScreen: passes on true. */
internal val whileOnScreenIsTrue: suspend (Boolean) -> Boolean = { it }
