package com.ralrazo.ui.sheets.repeat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.LocalRuleModelWarmUp
import com.ralrazo.ui.components.calendar_preview.CalendarPreviewModal
import com.ralrazo.ui.components.calendar_preview.rememberRuleHighlights
import com.ralrazo.ui.sheets.AppBottomSheet
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Public API for the unified repeat / add-rule sheet.
 *
 * Thin wrapper around [AppBottomSheet]; picks Repeat / Add-Rule mode
 * based on [RepeatSheetState.oneRule].
 */
@Composable
fun RepeatSheetHost(
    eventTitle: String,
    startDate: LocalDate,
    state: RepeatSheetState,
    onStateChange: (RepeatSheetState) -> Unit,
    onDismiss: () -> Unit,
    onDone: (RepeatSheetResult) -> Unit,
    ends: RepeatEnds? = null,
    onAnalyse: (String) -> String = { "" },
    onRuleToNl: (String) -> String = { "" },
    onValidateDsl: (String) -> Boolean = { true },
    expandPreview: (ruleString: String, anchor: LocalDate) -> List<LocalDate> = { _, _ -> emptyList() },
    availableCategories: List<String> = emptyList(),
    startTime: LocalTime? = null,
) {
    val colors = LocalCalendarColors.current
    // A start date set in the state takes precedence over the parameter.
    val effectiveStartDate = state.startDate ?: startDate

    // Warm up the rule model once per sheet mount, then seed the state
    // from the configured ends.
    val warmUp = LocalRuleModelWarmUp.current
    // Keyed on Unit, so this runs only on the first composition of the sheet. The seed is built
    // from the state as it stands once warm-up finishes and the ends captured then, and later
    // changes to ends do not reseed.
    val latestState = rememberUpdatedState(state)
    LaunchedEffect(Unit) {
        warmUp.warmUp()
        onStateChange(latestState.value.seededFrom(ends))
    }

    AppBottomSheet(
        onDismiss = onDismiss,
        title = if (state.oneRule) "Add Rule" else "Repeat",
        helpTopic = if (state.oneRule) "screen.add-rule" else "screen.repeat",
    ) {
        // Keying on state rebuilds the callback on every edit, so Done always reports the current
        // state rather than the one from first composition.
        val doneCb = remember(onDone, state, startDate, ends) {
            { onDone(state.result(startDate, ends != null)) }
        }
        RepeatSheet(
            eventTitle = eventTitle,
            startDate = startDate,
            state = state,
            onStateChange = onStateChange,
            onDone = doneCb,
            showEnds = ends != null,
            onAnalyse = onAnalyse,
            onRuleToNl = onRuleToNl,
            onValidateDsl = onValidateDsl,
            availableCategories = availableCategories,
            startTime = startTime,
        )
    }

    // Calendar preview of the current rule's occurrences.
    if (state.showCalendarPreview) {
        // Commits the draft first so the preview reflects edits not yet applied.
        val ruleString = state.withDraftCommitted().compiledDsl()
        // Expansion reruns only when the rule text or anchor changes. A blank rule skips it, and a
        // throwing expansion shows no highlights instead of crashing.
        val highlights = remember(ruleString, effectiveStartDate) {
            if (ruleString.isBlank()) emptyList()
            else runCatching { expandPreview(ruleString, effectiveStartDate) }.getOrDefault(emptyList())
        }
        val ruleHighlightsFinal = rememberRuleHighlights(highlights, colors.accent)
        CalendarPreviewModal(
            colors = colors,
            highlights = ruleHighlightsFinal,
            selectedDate = effectiveStartDate,
            onConfirm = { onStateChange(state.copy(showCalendarPreview = false)) },
            onDismiss = { onStateChange(state.copy(showCalendarPreview = false)) },
        )
    }
}
