/*
 * Clears the peek whenever any Boolean arrives, ignoring its value: the shared peek state is set
 * to null, then the pointer peek is dismissed.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.runtime.MutableState

import com.ralrazo.ui.screens.calendar_view.PointerPeekState

import kotlinx.coroutines.flow.FlowCollector

internal class PeekDismissCollector5(
    private val peekInfo: MutableState<PeekInfo?>,
    private val pointerPeek: PointerPeekState
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        peekInfo.value = null
        pointerPeek.dismiss()
    }
}
