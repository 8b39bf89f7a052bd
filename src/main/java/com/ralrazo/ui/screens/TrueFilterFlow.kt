/*
 * Wraps a boolean flow so that only its true values reach collectors.
 */
package com.ralrazo.ui.screens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrueFilterFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect wraps the given collector afresh.
        source.collect(TrueFilterCollector(collector))
    }
}
