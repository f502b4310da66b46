/*
 * On each live-stats sample, closes a pending server setup after the tunnel shows a handshake,
 * reporting this device's model.
 */
package com.melnozo.vpn

import kotlinx.coroutines.flow.FlowCollector

class SetupCompletionCollector(
    private val homeModel: HomeModel,
) : FlowCollector<LiveStats> {
    override suspend fun emit(stats: LiveStats) {
        val pending = homeModel.store.pendingSetupId ?: return
        val server = homeModel.store.server ?: return
        if (stats.handshake <= 0L) return   // VPN hasn't connected yet
        // Cleared before closing so later samples never repeat the close.
        homeModel.store.pendingSetupId = null
        val client = Ready.model(homeModel.app)
        Platform.closeSetup(server, pending, client)
    }
}
