/*
 * Converts the recurrence text to a rule on the Default dispatcher and updates workDsl only when
 * that works.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState

import com.ralrazo.CalendarState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateWorkDslFromRecurrence(state: CalendarState, workRecurrence: MutableState<String>, workDsl: MutableState<String>) {
    val converted = withContext(Dispatchers.Default) { parseWorkRecurrence(state, workRecurrence) }
    // A blank result means parsing failed, so the previous DSL text is kept.
    if (converted.isNotBlank()) workDsl.value = converted
}
