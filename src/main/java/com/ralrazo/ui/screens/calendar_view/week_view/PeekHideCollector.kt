/*
 * Sets the shared peek state to null on every emitted Boolean, whatever the value is.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class PeekHideCollector(
    private val peekInfo: MutableState<PeekInfo?>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        peekInfo.value = null
    }
}
