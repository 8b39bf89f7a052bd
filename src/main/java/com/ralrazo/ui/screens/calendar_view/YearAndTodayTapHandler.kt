/*
 * Shows a picker on each tap by setting the shared boolean state to true; nothing here sets it
 * back to false.
 */
package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

private class YearAndTodayTapHandler(private val showPicker: MutableState<Boolean>) {
    suspend operator fun invoke(scope: PointerInputScope) =
        scope.detectTapGestures(onTap = { showPicker.value = true })
}
