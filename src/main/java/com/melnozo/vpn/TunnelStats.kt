/*
 * Holds rx, tx and handshakeMillis for a tunnel, with keepalive defaulting to zero.
 */
package com.melnozo.vpn

data class TunnelStats(val rx:Long,val tx:Long,val handshakeMillis:Long,val keepalive:Int = 0)
