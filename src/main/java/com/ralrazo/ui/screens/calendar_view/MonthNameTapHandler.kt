package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Shows the picker when the month name is tapped. */
internal class MonthNameTapHandler(private val showPicker: MutableState<Boolean>) {
    /**
     * Only ever sets the flag; hiding the picker requires clearing it elsewhere.
     */
    suspend operator fun invoke(scope: PointerInputScope) =
        scope.detectTapGestures(onTap = { showPicker.value = true })
}
