/*
 * Cold wrapper: each collect subscribes to the source anew and passes values through
 * SetUpFlowCollector.
 */
package com.melnozo.vpn

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each UiState to its setUp flag. */
class SetUpFlow(private val source: Flow<UiState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect(SetUpFlowCollector(collector))
}
