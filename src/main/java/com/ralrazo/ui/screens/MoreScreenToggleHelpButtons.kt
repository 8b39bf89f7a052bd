/*
 * Wraps a CalendarState as a no-argument function so the help-button toggle can be passed around
 * as a plain callback.
 */
package com.ralrazo.ui.screens

import com.ralrazo.CalendarState

/**
 * Callback that forwards to [CalendarState.toggleHelpButtons].
 */
internal class MoreScreenToggleHelpButtons(private val state: CalendarState) :
    () -> Unit {
    override fun invoke() = state.toggleHelpButtons()
}
