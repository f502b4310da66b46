/*
 * Sends the ad and threat blocking choices and puts the returned server state and message into the
 * UI, or the exception message into error.
 */
package com.melnozo.vpn

import kotlinx.coroutines.flow.update

/** Updates ad and threat blocking. */
internal suspend fun HomeModel.setProtectionBody(server: String, key: String, ads: Boolean, threats: Boolean) {
    try {
        val result = Platform.protection(server, key, ads, threats)
        _ui.update { it.copy(server = result, note = result.message.ifBlank { it.note }) }
    } catch (e: Exception) {
        _ui.update { it.copy(error = e.message) }
    }
}
