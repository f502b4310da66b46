/*
 * Reacts to each tunnel up/down value by recording it in the home model's UI state, syncing the
 * tile and widget, then starting one server-refresh job that replaces any earlier one, so rapid
 * flips leave only the latest follow-up running.
 */
package com.melnozo.vpn

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UpStateCollector(
    private val homeModel: HomeModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(up: Boolean) {
        // A pending wantOn is cleared once the tunnel reaches it: wantOn=true with up=true gives
        // null, while wantOn=false with up=true keeps false.
        homeModel._ui.update { it.copy(on = up, wantOn = if (it.wantOn == up) null else it.wantOn) }
        // Keep the Quick Settings tile in step.
        MelnoZoTileService.refresh(homeModel.app)
        // Keep the home-screen widget in step.
        try {
            MelnoZoWidget.render(homeModel.app)
        } catch (_: Throwable) {
        }
        // Refresh the server state on every change; when the tunnel drops,
        // re-check usage 5 s later. Any earlier follow-up is cancelled first.
        homeModel.afterStateChange?.cancel()
        // Stored on the model so the next emission can cancel it.
        homeModel.afterStateChange = homeModel.viewModelScope.launch {
            homeModel.refreshServer()
            if (!up) { delay(5_000L); homeModel.refreshUsage() }
        }
    }
}
