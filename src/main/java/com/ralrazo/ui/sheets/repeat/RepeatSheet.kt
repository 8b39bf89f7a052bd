package com.ralrazo.ui.sheets.repeat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.sheetHeightFraction
import com.ralrazo.ui.components.inputs.EventDatePickerDialog
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

private val DAY_LETTERS = listOf("Mo", "Tu", "We", "Th", "Fr", "Sa", "Su")

@Composable
private fun repeatMono() = FontFamily.Monospace

@Composable
fun RepeatSheet(
    eventTitle: String,
    startDate: LocalDate,
    state: RepeatSheetState,
    onStateChange: (RepeatSheetState) -> Unit,
    onDone: () -> Unit,
    showEnds: Boolean = true,
    onAnalyse: ((String) -> String)? = ::analyseDefault,
    onRuleToNl: ((String) -> String)? = ::ruleToNlDefault,
    onValidateDsl: (String) -> Boolean = ::validateDslDefault,
    availableCategories: List<String> = emptyList(),
    startTime: LocalTime? = null,
) {
    val c = LocalCalendarColors.current
    // The compiled rule and the rule bar read this committed copy, while the list items below
    // still get the raw state.
    val sheetState = withDraftCommitted(state)
    val currentDsl = compiledDsl(sheetState)
    // Re-runs the validator only when the compiled text changes, and a blank rule never reaches
    // it. A new onValidateDsl with the same text reuses the cached result.
    val dslValid = remember(currentDsl) {
        currentDsl.isNotBlank() && onValidateDsl(currentDsl)
    }
    // Continue stays disabled until the compiled rule is non-blank and passes validation.
    val canContinue = dslValid
    // Keeps one callback instance for as long as onStateChange is the same, so the list items are
    // not handed a new lambda on every recomposition.
    val onComposerStateChange = remember(onStateChange) {
        { updated: RepeatSheetState -> onStateChange(updated) }
    }

    // Keep the sheet at its size while the keyboard is shown.
    DisableSheetKeyboardResize()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(sheetHeightFraction())
            .background(c.bg)
            .padding(horizontal = 20.dp)
            // No extra top offset inside a sub panel.
            .padding(top = if (inSubPanel()) 0.dp else 12.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Weight 1 lets the list take whatever height the footer leaves, so the footer stays at
        // the bottom of the sheet.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(bottom = 12.dp),
        ) {
            repeatSheetItems(
                state, showEnds, c, eventTitle, startDate, startTime,
                onComposerStateChange, currentDsl, onAnalyse, onRuleToNl, availableCategories,
                dslValid, onStateChange, this,
            )
        }

        // Footer: divider, the rule bar, then the sticky Continue button.
        Column(
            modifier = Modifier.fillMaxWidth().background(c.bg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.divider))
            // Does nothing when the compiled rule is empty. Otherwise it sets showPreviewDates on
            // the state captured here.
            val onPreviewDates = remember(state, onStateChange) {
                { if (compiledDsl(state).isNotEmpty()) onStateChange(state.copy(showPreviewDates = true)) }
            }
            RuleBar(sheetState, onStateChange, onValidateDsl, onPreviewDates)
            // When disabled, the button is drawn at 40% accent alpha and ignores taps.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 18.dp)
                    .height(48.dp)
                    .helpTopic("repeat.continue")
                    .background(
                        if (canContinue) c.accent else c.accent.copy(alpha = 0.4f),
                        RoundedCornerShape(12.dp),
                    )
                    .clickable(enabled = canContinue, onClick = onDone),
                contentAlignment = Alignment.Center,
            ) {
                Text("Continue", color = c.bg, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    // The pickers sit outside the column so they overlay the sheet instead of taking space in its
    // layout.
    if (state.showStartDatePicker) {
        // Open on the chosen start date, else on the event's start date.
        val initial = state.startDate ?: startDate
        // Keyed on state so the lambda copies the current state; an older capture would drop edits
        // made since.
        val dismiss = remember(state, onStateChange) {
            { onStateChange(state.copy(showStartDatePicker = false)) }
        }
        val picked = remember(state, onStateChange) {
            { date: LocalDate -> startDatePicked(onStateChange, state, date) }
        }
        EventDatePickerDialog(
            initialDate = initial,
            onDismiss = dismiss,
            onConfirm = picked,
        )
    }
    if (state.showEndsDatePicker) {
        // Open on the chosen end date, else on the event's start date.
        val initial = state.endsDate ?: startDate
        val dismiss = remember(state, onStateChange) {
            { onStateChange(state.copy(showEndsDatePicker = false)) }
        }
        val picked = remember(state, onStateChange) {
            { date: LocalDate -> endsDatePicked(onStateChange, state, date) }
        }
        EventDatePickerDialog(
            initialDate = initial,
            onDismiss = dismiss,
            onConfirm = picked,
        )
    }
}

@Composable
private fun RuleBar(
    state: RepeatSheetState,
    onStateChange: (RepeatSheetState) -> Unit,
    onValidateDsl: ((String) -> Boolean)?,
    onPreviewDates: () -> Unit,
) {
    val c = LocalCalendarColors.current
    val dsl = compiledDsl(state)
    // A missing validator, or any result other than true, counts as invalid, and so does an empty
    // rule.
    val valid = dsl.isNotEmpty() && onValidateDsl?.invoke(dsl) == true
    // While editing, the rule text is edited directly in the field.
    val editing = state.ruleEditMode
    val strikeOverSummary = c.accent.copy(alpha = 0.13f)
    CalendarTheme(fontSize = 14.5.sp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(c.bgHover)
                .padding(start = 12.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = CalendarIcons.Repeat,
                contentDescription = null,
                tint = c.ink2,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(8.dp))
            if (editing) {
                InlineTextField(
                    value = state.ruleEditText,
                    onValueChange = { onStateChange(state.copy(ruleEditText = it)) },
                    prefix = "EDITING · ",
                    prefixColor = c.red,
                    prefixStyle = SpanStyle(strikeThrough = true),
                    modifier = Modifier.weight(1f),
                    style = calendarTextStyle(),
                    highlight = { shape -> highlightRecurrenceInput(shape, c, strikeOverMask = strikeOverSummary) },
                    decorator = InlineTextDecorator.static { inner ->
                        Box(Modifier.background(strikeOverSummary)) { inner() }
                    },
                )
            } else {
                // The rule is shown as text; tapping it starts editing.
                val onEditRule = remember(state, onStateChange) {
                    {
                        // Entering edit mode seeds the field with the compiled rule and locks
                        // manualDsl to the same text. Both come from the state passed in here, so
                        // they start out identical.
                        onStateChange(state.copy(ruleEditMode = true, ruleEditText = compiledDsl(state), manualDsl = dsl, manualDslLocked = true))
                    }
                }
                FormattedReadable(
                    text = dsl,
                    validate = { !it.startsWith("error:") },
                    modifier = Modifier.weight(1f).padding(vertical = 10.dp),
                    emptyPlaceholder = "No rule yet",
                    onClick = onEditRule,
                )
            }
            // Opens the preview of the rule's dates; enabled only for a valid rule.
            TextActionButton(label = "Preview", enabled = valid, onClick = onPreviewDates)
        }
    }
}
