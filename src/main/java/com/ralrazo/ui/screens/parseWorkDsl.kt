package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState

import com.ralrazo.CalendarState

// Falls back to the current DSL text when the recurrence can't be parsed.
internal fun parseWorkDsl(state: CalendarState, workRecurrence: MutableState<String>, workDsl: MutableState<String>): String =
    runCatching { state.ruleFromNL(workRecurrence.value) }
        .getOrElse { workDsl.value }
