package com.ralrazo.ui.sheets.repeat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.calendar

import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.clickable

@Composable
private fun RuleBar(
    state: RepeatSheetState,
    onStateChange: (RepeatSheetState) -> Unit,
    onValidateDsl: (String) -> Boolean,
    onPreviewDates: () -> Unit
) {
    val colors = LocalCalendarColors.current
    val editing = state.editingRawDsl
    val dslValue = compiledDsl(state)
    // Validity is recomputed on every recomposition; it only turns the border and text red while
    // editing, never in the read-only view.
    val valid = onValidateDsl(dslValue)
    val focusRequester = remember { FocusRequester() }

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label uses the same help topic as the rule box, so both open the same help.
        Text(
            text = "RULE",
            modifier = Modifier.helpTopic("repeat.rule-bar"),
            color = colors.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp
        )
        // Horizontal scrolling and the double-tap handler exist only in read-only mode; while
        // editing, the text field handles its own input.
        Box(
            modifier = Modifier
                .weight(1f)
                .helpTopic("repeat.rule-bar")
                .background(colors.surface2, RoundedCornerShape(7.dp))
                .border(1.dp, if (editing && !valid) exceptionRed else colors.border, RoundedCornerShape(7.dp))
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .then(
                    if (editing) Modifier
                    else Modifier
                        .horizontalScroll(rememberScrollState())
                        .pointerInput(Unit) {
                            // Double-tapping the read-only rule switches to raw editing, seeded with the composed pattern.
                            detectTapGestures(onDoubleTap = {
                                onStateChange(state.copy(rawDslOverride = composedPattern(state), editingRawDsl = true))
                            })
                        }
                ),
        ) {
            if (editing) {
                BasicTextField(
                    value = state.rawDslOverride ?: "",
                    onValueChange = { ruleBarTextChange(onStateChange, state, it) },
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                    singleLine = true,
                    textStyle = TextStyle(
                        color = if (valid) colors.text else exceptionRed,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 12.sp
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        ruleBarValidateAction(onValidateDsl, state, onStateChange, this)
                    }),
                    cursorBrush = SolidColor(colors.accent)
                )
                // Keyed on Unit, this runs once each time the editor enters composition, so focus
                // is taken when editing starts, not on every keystroke.
                LaunchedEffect(Unit) { focusRequester.requestFocus() }
            } else {
                // An empty compiled rule shows a dash so the bar never looks blank.
                Text(
                    text = dslValue.ifEmpty { "—" },
                    color = colors.text,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }
        }
        // Opens the dates preview.
        val previewTint = colors.accent
        Box(
            modifier = Modifier
                .size(34.dp)
                .helpTopic("repeat.preview")
                .border(1.5.dp, previewTint, RoundedCornerShape(8.dp))
                .clickable(onClick = onPreviewDates),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(Res.drawable.calendar),
                contentDescription = "Preview dates on calendar",
                modifier = Modifier.size(16.dp),
                tint = previewTint
            )
        }
    }
}

/** Commits an edited rule-bar DSL when it validates; otherwise leaves the live rule untouched. */
private fun ruleBarValidateAction(
    onValidateDsl: (String) -> Boolean,
    state: RepeatSheetState,
    onStateChange: (RepeatSheetState) -> Unit,
    scope: KeyboardActionScope
) {
    // On success apply the parsed rule and clear the override. On failure in raw
    // mode keep the draft for correction; otherwise drop the invalid override and
    // leave editing.
    val rawSource = state.rawDslOverride
    // A null override validates as the empty string, so whether it commits depends only on how the
    // validator treats empty input.
    if (onValidateDsl(rawSource ?: "")) {
        // The weekday fields fall back to their current values when the parsed text names none, so
        // earlier picks survive; day lists are sorted before they are stored.
        val parsed = parseRepeatDsl(rawSource ?: "")
        // The new rule is copied onto the history-pushed state, so the snapshot taken before this
        // edit is kept while the parsed fields replace the live ones.
        val pushedHistory = state.withRuleHistory()
        onStateChange(
            pushedHistory.copy(
                dslExpr = parsed.dslExpr,
                repeatInterval = parsed.repeatInterval,
                exceptions = applyRawExcludeDates(parsed.excludeDates, pushedHistory.rawMode, pushedHistory.pendingFutureConfirm),
                selectedEveryUnit = parsed.selectedEveryUnit,
                monthMode = parsed.monthMode,
                monthDays = parsed.monthDays.sorted(),
                positionalWeekday = parsed.positionalWeekday ?: pushedHistory.positionalWeekday,
                positionalWeeks = parsed.positionalWeeks,
                yearlyMode = parsed.yearlyMode,
                yearlyDays = parsed.yearlyDays.sorted(),
                yearlyIncludeNth = parsed.yearlyIncludeNth,
                yearlyNth = parsed.yearlyNth,
                yearlyWeekday = parsed.yearlyWeekday ?: pushedHistory.yearlyWeekday,
                preserveSelections = false,
                rawMode = false,
                rawModeError = "",
                rawModeDraft = "",
                rawDslOverride = null
            )
        )
    } else if (state.rawMode) {
        // In raw mode a failed Done changes nothing that matters: the draft and override stay so
        // the user can correct them.
        onStateChange(state.copy(rawMode = true))
    } else {
        // Outside raw mode an invalid edit is thrown away and the bar returns to showing the
        // compiled rule.
        onStateChange(state.copy(rawDslOverride = null, editingRawDsl = false))
    }
}

/** Updates the edited raw DSL. */
private fun ruleBarTextChange(onStateChange: (RepeatSheetState) -> Unit, state: RepeatSheetState, value: String) {
    // Each keystroke only updates the override; nothing is parsed or applied until Done.
    onStateChange(state.copy(rawDslOverride = value))
}
