/*
 * Keeps the previous comparator's order and breaks its ties by putting sites with a higher count
 * first.
 */
package com.melnozo.vpn

class SitesCardCountComparator(private val previous:Comparator<Any>) : Comparator<Any> {override fun compare(o1:Any,o2:Any): Int {val p=previous.compare(o1,o2);return if(p!=0)p else compareValues((o2 as Site).count,(o1 as Site).count)}}
