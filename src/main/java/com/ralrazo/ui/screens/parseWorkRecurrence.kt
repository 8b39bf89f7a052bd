package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState

import com.ralrazo.CalendarState

// Converts the natural-language recurrence to a rule, or "" if it can't be parsed.
internal fun parseWorkRecurrence(state: CalendarState, workRecurrence: MutableState<String>): String =
    runCatching { state.ruleFromNL(workRecurrence.value) }.getOrDefault("")
