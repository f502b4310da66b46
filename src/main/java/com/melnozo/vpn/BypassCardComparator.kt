/*
 * Orders package-name strings alphabetically by their app label, ignoring case; both arguments
 * must be Strings.
 */
package com.melnozo.vpn

import android.content.Context
class BypassCardComparator(private val context:Context) : Comparator<Any> {override fun compare(o1:Any,o2:Any) = compareValues(Apps.label(context.packageManager,o1 as String).lowercase(),Apps.label(context.packageManager,o2 as String).lowercase())}
