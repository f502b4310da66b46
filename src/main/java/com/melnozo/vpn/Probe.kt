package com.melnozo.vpn

/** One probe result taken at [at]; [ms] is the measured time, or null when there is none. */
data class Probe(val at: Long, val ms: Double?)
