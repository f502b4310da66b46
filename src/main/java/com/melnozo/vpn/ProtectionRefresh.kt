/*
 * Queries the protection report for one server and key; a failed call is ignored, leaving the
 * previous report in place.
 */
package com.melnozo.vpn

import kotlinx.coroutines.flow.update

/** Fetches the protection report and stores it in the UI state. */
class ProtectionRefresh(
    private val server: String,
    private val key: String,
    private val homeModel: HomeModel,
) {
    suspend fun refresh() {
        runCatching { Platform.protectionReport(server, key) }
            .onSuccess { rep -> homeModel._ui.update { it.copy(protection = rep) } }
    }
}
