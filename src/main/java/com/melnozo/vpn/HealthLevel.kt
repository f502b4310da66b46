package com.melnozo.vpn

/**Severity of one health-check row. */
enum class HealthLevel { Good, Warn, Bad, Info }
