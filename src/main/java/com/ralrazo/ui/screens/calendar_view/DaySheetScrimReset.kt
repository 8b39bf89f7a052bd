/*
 * Clears the calendar state's day-sheet scrim-over-header flag when the disposable effect is
 * disposed.
 */
package com.ralrazo.ui.screens.calendar_view

import androidx.compose.runtime.DisposableEffectResult
import com.ralrazo.CalendarState

private class DaySheetScrimReset(private val state: CalendarState) : DisposableEffectResult {
    override fun dispose() {
        state.daySheetScrimOverHeader = false
    }
}
