/*
 * Turns Save Data on or off for some hours and stores the returned server state and message, or
 * the failure's message.
 */
package com.melnozo.vpn

import kotlinx.coroutines.flow.update

/** Turns Save Data on or off for the given number of hours. */
internal suspend fun HomeModel.setSaveDataBody(server: String, key: String, on: Boolean, hours: Int) {
    try {
        try {
            val result = Platform.saveData(server, key, on, hours)
            _ui.update { it.copy(server = result, note = result.message.ifBlank { it.note }) }
        } catch (e: Exception) {
            _ui.update { it.copy(error = e.message) }
        }
    } finally {
        // Runs on success and failure alike, so savingData is always cleared.
        _ui.update { it.copy(savingData = false) }
    }
}
