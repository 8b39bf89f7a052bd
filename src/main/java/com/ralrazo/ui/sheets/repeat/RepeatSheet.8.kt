package com.ralrazo.ui.sheets.repeat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.example.cal.enums.MissingDayPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

@Composable
private fun EndsSectionItem(
    state: RepeatSheetState,
    startDate: LocalDate,
    onStateChange: (RepeatSheetState) -> Unit,
    itemScope: LazyItemScope,
) {
    // Applies the item scope as receiver so RepeatEndsSection runs inside the lazy item it belongs
    // to.
    with(itemScope) {
        RepeatEndsSection(state, startDate, onStateChange)
    }
}

// Builds the items of the repeat sheet's lazy list.
private fun RepeatSheetItems(
    state: RepeatSheetState,
    showEnds: Boolean,
    colors: CalendarColors,
    eventTitle: String,
    startDate: LocalDate,
    startTime: LocalTime,
    onComposerStateChange: (String) -> Unit,
    currentDsl: String,
    onAnalyse: (String) -> Unit,
    onRuleToNl: (String) -> Unit,
    availableCategories: List<String>,
    ruleValid: Boolean,
    onStateChange: (RepeatSheetState) -> Unit,
    lazyColumn: LazyListScope,
) {
    // Items appear in this order. The options item is dropped when state.oneRule is set, and the
    // ends section comes last only when showEnds is true.
    with(lazyColumn) {
        item {
            HeaderItem(colors, state, eventTitle, startDate, startTime, onComposerStateChange, currentDsl, this)
        }
        item {
            EditorItem(state, startDate, onComposerStateChange, onAnalyse, onRuleToNl, availableCategories, this)
        }
        if (!state.oneRule) {
            item {
                OptionsItem(state, this)
            }
        }
        item {
            PreviewItem(currentDsl, state, startDate, startTime, ruleValid, this)
        }
        item {
            ActionsItem(state, startDate, onStateChange, this)
        }
        if (showEnds) {
            item {
                EndsSectionItem(state, startDate, onStateChange, this)
            }
        }
    }
}

private fun PickStart(
    onStateChange: (RepeatSheetState) -> Unit,
    state: RepeatSheetState,
    picked: LocalDate,
) {
    // Closing the picker and storing the date go out in one copy, so a single state change does
    // both and no frame shows a closed picker with the old date.
    onStateChange(
        state.copy(
            startPickerOpen = false,
            startDate = picked,
        ),
    )
}

private fun PickEnd(
    onStateChange: (RepeatSheetState) -> Unit,
    state: RepeatSheetState,
    picked: LocalDate,
) {
    onStateChange(
        state.copy(
            endPickerOpen = false,
            endDate = picked,
        ),
    )
}

@Composable
private fun RepeatSheetUpdate(
    eventTitle: String,
    startDate: LocalDate,
    state: RepeatSheetState,
    onStateChange: (RepeatSheetState) -> Unit,
    onDone: () -> Unit,
    showEnds: Boolean,
    onAnalyse: (String) -> Unit,
    onRuleToNl: (String) -> Unit,
    onValidateDsl: (String) -> Boolean,
    availableCategories: List<String>,
    startTime: LocalTime,
) {
   RepeatSheet(
        eventTitle = eventTitle,
        startDate = startDate,
        state = state,
        onStateChange = onStateChange,
        onDone = onDone,
        showEnds = showEnds,
        onAnalyse = onAnalyse,
        onRuleToNl = onRuleToNl,
        onValidateDsl = onValidateDsl,
        availableCategories = availableCategories,
        startTime = startTime,
    )
}

@Composable
private fun HandPickedDatesNoteUpdate0(manualDsl: String) {
    HandPickedDatesNote(manualDsl)
}

@Composable
private fun HandPickedDatesNoteUpdate1(manualDsl: String) {
    HandPickedDatesNote(manualDsl)
}

private fun ValidateKeyboardAction(
    onValidateDsl: (String) -> Boolean,
    state: RepeatSheetState,
    onStateChange: (RepeatSheetState) -> Unit,
    keyboardActions: KeyboardActionScope,
) {
    // Validates the compiled DSL rather than the raw ruleDsl text. On success it only clears
    // ruleInvalid. A failing rule leaves the flag as it was.
    if (onValidateDsl(compiledDsl(state))) {
        onStateChange(
            state.copy(
                ruleInvalid = false,
            ),
        )
    }
}

private fun RuleDslChanged(
    onStateChange: (RepeatSheetState) -> Unit,
    state: RepeatSheetState,
    it: String,
) {
    onStateChange(
        state.copy(
            ruleDsl = it,
        ),
    )
}

@Composable
private fun RuleBarUpdate(
    state: RepeatSheetState,
    onStateChange: (RepeatSheetState) -> Unit,
    onValidateDsl: (String) -> Boolean,
    onPreviewDates: () -> Unit,
) {
    RuleBar(state, onStateChange, onValidateDsl, onPreviewDates)
}

private fun SmartInputChanged(
    onStateChange: (RepeatSheetState) -> Unit,
    state: RepeatSheetState,
    it: String,
) {
    // Clears smartError on every edit so an error from earlier input is not left showing against
    // new text.
    onStateChange(
        state.copy(
            smartInput = it,
            smartError = null,
        ),
    )
}

private fun StartAnalysis(
    scope: CoroutineScope,
    analysing: MutableState<Boolean>,
    onStateChange: (RepeatSheetState) -> Unit,
    onAnalyse: (String) -> Unit,
    latestState: State<RepeatSheetState>,
    onRuleToNl: (String) -> Unit,
    availableCategories: List<String>,
) {
    // The flag is set synchronously, before the coroutine starts, so the UI shows the busy state
    // on the same frame. analysisTask receives the same flag.
    setAnalysing(analysing, true)
    scope.launch {
        // Gets the State holder rather than a snapshot, so the task reads whatever the sheet state
        // is when it runs.
        analysisTask(onStateChange, onAnalyse, latestState, onRuleToNl, availableCategories, analysing)
    }
}

private fun SmartPromptDsl(prompt: SmartShortMonthPrompt, policy: MissingDayPolicy): String {
    return smartShortMonthDsl(prompt, policy)
}

private fun ApplyPromptDsl(
    scope: CoroutineScope,
    prompt: SmartShortMonthPrompt,
    onStateChange: (RepeatSheetState) -> Unit,
    latestState: State<RepeatSheetState>,
    onRuleToNl: (String) -> Unit,
    availableCategories: List<String>,
    policy: MissingDayPolicy,
) {
    // Also passes latestState instead of a copied value, so promptTask reads the state current at
    // that point.
    scope.launch {
        promptTask(prompt, policy, onStateChange, latestState, onRuleToNl, availableCategories)
    }
}

// Decoration for the smart input field: shows a placeholder while the input is empty.
@Composable
private fun SmartInputContainer(
    state: RepeatSheetState,
    colors: CalendarColors,
    innerTextField: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier.padding(14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder shows only while the input is empty. innerTextField is drawn after it,
        // so it sits on top in the Box.
        if (state.smartInput.isEmpty()) {
            Text(
                "e.g. every Friday except bank holidays, the last Thursday of the month, every full moon…",
                color = colors.faint,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
        }
        // Must be called in every case, with or without the placeholder, or the editable text
        // field is never shown.
        innerTextField()
    }
}


private fun latestStateValue(
    latestState: State<RepeatSheetState>,
): RepeatSheetState {
    return latestState.value
}

private fun analysingValue(analysing: MutableState<Boolean>): Boolean {
    return analysing.value
}

private fun setAnalysing(analysing: MutableState<Boolean>, value: Boolean) {
    analysing.value = value
}

@Composable
private fun SmartBodyUpdate(
    state: RepeatSheetState,
    fallbackStartDate: LocalDate,
    onStateChange: (RepeatSheetState) -> Unit,
    onAnalyse: (String) -> Unit,
    onRuleToNl: (String) -> Unit,
    availableCategories: List<String>,
) {
    RepeatSmartBody(state, fallbackStartDate, onStateChange, onAnalyse, onRuleToNl, availableCategories)
}

@Composable
private fun OneRuleHeadingUpdate(eventTitle: String, from: LocalDate) {
    OneRuleHeading(eventTitle, from)
}

@Composable
private fun RepeatSheetTitleUpdate(title: String, modifier: Modifier) {
    RepeatSheetTitle(title, modifier)
}
