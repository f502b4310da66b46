/*
 * Loads the website report for one server and key, storing either the sites or the error message,
 * and clears sitesLoading in both outcomes.
 */
package com.melnozo.vpn

import kotlinx.coroutines.flow.update

/** Fetches the website report and stores it in the UI state. */
class SitesRefresh(
    private val server: String,
    private val key: String,
    private val homeModel: HomeModel,
) {
    suspend fun refresh() {
        runCatching { Platform.sites(server, key) }
            .onSuccess { sites ->
                homeModel._ui.update { it.copy(sites = sites, sitesLoading = false) }
                // Announce any threats the filter blocked.
                homeModel.announceThreats(sites.blockedThreats)
            }
            .onFailure { e -> homeModel._ui.update { it.copy(error = e.message, sitesLoading = false) } }
    }
}
