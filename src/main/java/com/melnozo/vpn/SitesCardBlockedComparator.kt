/*
 * Sorts Site items with a higher blocked value first by swapping the arguments.
 */
package com.melnozo.vpn

class SitesCardBlockedComparator : Comparator<Any> {override fun compare(o1:Any,o2:Any): Int {return compareValues((o2 as Site).blocked,(o1 as Site).blocked)}}
