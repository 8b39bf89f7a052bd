package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ralrazo.ui.screens.calendar_view.PointerPeekState

/**
 * Tap-to-dismiss (peek card, pointer peek, open card): while any of them is up,
 * one tap anywhere clears the peek card, the pointer peek and the drag-to-create
 * state. Does nothing when none is up.
 */
internal suspend fun PointerInputScope.tapToDismiss(
    pointerPeek: PointerPeekState,
    cardOpen: Boolean,
    peekInfo: MutableState<PeekInfo?>,
    createDrag: MutableState<CreateDrag?>,
) {
    val anyCardUp = peekInfo.value != null || pointerPeek.shown != null || cardOpen
    // With nothing up, no tap detector is installed and no taps are consumed.
    if (!anyCardUp) return
    // A tap clears the state but does not change cardOpen.
    detectTapGestures(onTap = {
        peekInfo.value = null
        pointerPeek.dismiss()
        createDrag.value = null
    })
}
