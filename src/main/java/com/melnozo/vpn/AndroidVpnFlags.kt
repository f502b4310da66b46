package com.melnozo.vpn

/** Android's own settings for this VPN: Always-on, and "Block connections without VPN". */
data class AndroidVpnFlags(val alwaysOn: Boolean, val lockdown: Boolean)
