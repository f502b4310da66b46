/*
 * Sends the monthly limit and stores the reply's message, plus its server state on success. It
 * then prompts for notifications when the limit is above zero and reloads usage.
 */
package com.melnozo.vpn

import kotlinx.coroutines.flow.update

/** Sets the monthly data limit in MB, then refreshes usage. */
internal suspend fun HomeModel.setMonthLimitBody(server: String, key: String, mb: Long) {
    try {
        try {
            val result = Platform.limits(server, key, mb)
            // Keep the previous server state unless the call succeeded.
            _ui.update { it.copy(server = (if (result.ok) result else null) ?: it.server, note = result.message.ifBlank { it.note }) }
            if (mb > 0) _askToNotify.tryEmit(Unit)
            refreshUsage()
        } catch (e: Exception) { _ui.update { it.copy(error = e.message) } }
    } finally {
        // Runs even when the call or refreshUsage throws, so limitBusy is always cleared.
        _ui.update { it.copy(limitBusy = false) }
    }
}
