/*
 * Converts epoch milliseconds to the calendar date in the device's time zone.
 */
package com.melnozo.vpn

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

fun localDate(millis: Long): LocalDate =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()
