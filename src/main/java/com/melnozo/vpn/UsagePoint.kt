package com.melnozo.vpn

// One traffic bucket: its time and the bytes down and up.
data class UsagePoint(val at: Long, val down: Long, val up: Long) {
  /**
   * Derived on each read; not a constructor property, so equals and copy ignore it.
   */
  val total get() = down + up
}
