/*
 * Checked exception carrying a message and an optional wrapped cause, which defaults to null.
 */
package com.melnozo.vpn

class PlatformException(message: String, cause: Throwable? = null) : Exception(message, cause)
