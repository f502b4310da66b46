package com.melnozo.vpn

/**Shortcut target for a row that names an offending system setting. */
enum class HealthFix { VpnSettings, PrivateDns, DataSaver, BatterySaver, SaveDataOff, NetworkReset }
