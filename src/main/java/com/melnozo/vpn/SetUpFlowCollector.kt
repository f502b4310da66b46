/*
 * Forwards each UiState's setUp flag, repeats included, suspending until downstream accepts it.
 */
package com.melnozo.vpn

import kotlinx.coroutines.flow.FlowCollector

class SetUpFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<UiState> {
    override suspend fun emit(value: UiState) = downstream.emit(value.setUp)
}
