/*
 * Builds a Compose sheet for making a repeat rule, either from a free-text description (Smart) or
 * from manual controls. The caller owns an immutable RepeatSheetState, and every edit here reaches
 * it through onStateChange as a copy of the state the handler was given. RepeatSheet places a
 * scrolling list (header, mode body, hand-picked note, next times, starts, ends) above a pinned
 * footer with the rule bar and Continue. It also opens date pickers when state flags ask for them.
 * Smart analysis runs the caller's parser and rule-to-text functions off the main thread and
 * writes results onto the newest state. Helper functions find a single day-of-month or 29 Feb
 * piece still set to skip in short months, and rewrite it once a policy is chosen.
 */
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
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import com.example.cal.enums.MissingDayPolicy
import com.example.cal.rules.SubDailyRule
import com.example.cal.rules.utils.ManualDates
import com.example.cal.rules.utils.splitTopLevel
import com.ralrazo.CalendarColors
import com.ralrazo.dsl.manualDatesSummary
import com.ralrazo.localCalendarColors
import com.ralrazo.localHeaderFontFamily
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize
import com.ralrazo.ui.new_event.formatClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.number
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.calendar
import org.jetbrains.compose.resources.painterResource

/**
 * Two-letter weekday labels, ordered Monday first to Sunday last.
 */
private val DAY_LETTERS = listOf("Mo", "Tu", "We", "Th", "Fr", "Sa", "Su")

/** The red of an invalid rule and of the Smart error, the same red the event page gives exclusions. */
private val exceptionRed = Color(0xFFB4483A)

/**
 * The sheet's defaults when no host supplies them, as [RepeatSheetHost] has them: nothing is
 * understood, no plain-language lines, and every rule passes.
 */
private fun analyseDefault(text: String): String = ""

private fun ruleToNlDefault(dsl: String): String = ""

private fun validateDslDefault(dsl: String): Boolean = true

/**
 * Returns the platform monospace family; it is composable but reads nothing from the composition.
 */
@Composable
private fun repeatMono() = FontFamily.Monospace

/**
 * Keeps no state of its own: the state comes in, each change goes out through onStateChange, and
 * an edit shows only after the caller passes the updated state back in. Null onAnalyse or
 * onRuleToNl fall back, in RepeatSheetItems, to the defaults that return empty strings. Continue
 * calls onDone and is enabled only while the compiled rule validates.
 */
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
    // The footer rule bar and the DSL that is shown and validated use this committed copy. The
    // list items and the date dialogs below still get the raw state.
    val sheetState = state.withDraftCommitted()
    val currentDsl = sheetState.compiledDsl()
    // Keyed on the compiled text, so the validator runs again only when that text changes. A blank
    // rule counts as invalid without calling the validator at all.
    val dslValid = remember(currentDsl) {
        currentDsl.isNotBlank() && onValidateDsl(currentDsl)
    }
    // Continue has no other condition: a non-blank rule that the validator accepts is enough.
    val canContinue = dslValid
    // Remembered per onStateChange, so the list items get the same lambda instance across
    // recompositions while the caller's callback stays the same.
    val onComposerStateChange = remember(onStateChange) {
        { updated: RepeatSheetState -> onStateChange(updated) }
    }

    // Keep the sheet at its size while the keyboard is shown.
    DisableSheetKeyboardResize()

    // The height comes from sheetHeightFraction, and the list inside takes the leftover space with
    // weight, so the footer stays pinned at the bottom however long the list gets.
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
        // weight(1f) lets the list fill whatever height the footer leaves and scroll inside it.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(bottom = 12.dp),
        ) {
            // The LazyListScope is passed on as `this`, because RepeatSheetItems is a plain
            // function and not a LazyListScope extension.
            RepeatSheetItems(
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
            // A 1 dp divider that separates the scrolling content from the footer.
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.divider))
            // Does nothing when the compiled rule is empty. Otherwise it sets showCalendarPreview on
            // the state captured here.
            val onPreviewDates = remember(state, onStateChange) {
                { if (state.compiledDsl().isNotEmpty()) onStateChange(state.copy(showCalendarPreview = true)) }
            }
            // Gets sheetState, so the bar shows and validates the same committed rule that drives
            // Continue.
            RuleBar(sheetState, onStateChange, onValidateDsl, onPreviewDates)
            // A disabled Continue keeps its size but draws the accent at 40% alpha and ignores
            // taps.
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
                // Drawn in the background colour over the accent fill.
                Text("Continue", color = c.bg, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    // Each date dialog is shown from a flag in the state. Dismissing clears only the flag; picking
    // clears it and stores the date in one copy.
    if (state.showStartDatePicker) {
        // Open on the chosen start date, else on the event's start date.
        val initial = state.startDate ?: startDate
        // Keyed on state, so the lambdas are rebuilt for each new state and never copy an older
        // one.
        val dismiss = remember(state, onStateChange) {
            { onStateChange(state.copy(showStartDatePicker = false)) }
        }
        // PickStart closes the dialog and stores the date in one update.
        val picked = remember(state, onStateChange) {
            { date: LocalDate -> PickStart(onStateChange, state, date) }
        }
        EventDatePickerDialog(
            initialDate = initial,
            onDismissRequest = dismiss,
            onDateSelected = picked,
        )
    }
    if (state.showEndsDatePicker) {
        // Open on the chosen end date, else on the event's start date.
        val initial = state.endsDate ?: startDate
        val dismiss = remember(state, onStateChange) {
            { onStateChange(state.copy(showEndsDatePicker = false)) }
        }
        val picked = remember(state, onStateChange) {
            { date: LocalDate -> PickEnd(onStateChange, state, date) }
        }
        EventDatePickerDialog(
            initialDate = initial,
            onDismissRequest = dismiss,
            onDateSelected = picked,
        )
    }
}

/**
 * Renders nothing when manualDatesSummary returns null; otherwise shows the summary's line in the
 * faint colour.
 */
@Composable
private fun HandPickedDatesNote(manualDsl: String) {
    val colors = LocalCalendarColors.current
    val summary = manualDatesSummary(manualDsl) ?: return
    Text(
        summary.line,
        fontSize = 12.sp,
        color = colors.faint,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 22.dp)
            .helpTopic("repeat.hand-picked"),
    )
}

/**
 * Shows the compiled rule either as read-only monospace text or, while editingRawDsl is set, as a
 * one-line editor bound to rawDslOverride. Double-tap starts editing, the keyboard's Done commits
 * through ruleBarValidateAction, and the calendar button calls onPreviewDates.
 */
@Composable
private fun RuleBar(
    state: RepeatSheetState,
    onStateChange: (RepeatSheetState) -> Unit,
    onValidateDsl: (String) -> Boolean,
    onPreviewDates: () -> Unit
) {
    val colors = LocalCalendarColors.current
    val editing = state.editingRawDsl
    val dslValue = state.compiledDsl()
    // Not remembered, so the validator runs on every recomposition of the bar, including once per
    // keystroke while editing.
    val valid = onValidateDsl(dslValue)
    // Remembered so the same requester lasts through recompositions; the LaunchedEffect below
    // focuses the field through it.
    val focusRequester = remember { FocusRequester() }

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "RULE",
            modifier = Modifier.helpTopic("repeat.rule-bar"),
            color = colors.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp
        )
        // The border turns red only while editing an invalid rule. In read-only mode the box
        // scrolls sideways for long rules and listens for double taps instead.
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
                        .pointerInput(state, onStateChange) {
                            // Double-tapping the read-only rule switches to raw editing, seeded with the composed pattern.
                            detectTapGestures(onDoubleTap = {
                                onStateChange(state.copy(rawDslOverride = state.composedPattern(), editingRawDsl = true))
                            })
                        }
                ),
        ) {
            // While editing, the field shows rawDslOverride, and the bar's colours follow the
            // validity of compiledDsl.
            if (editing) {
                // A null override shows as an empty field.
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
                // Keyed on Unit, so it runs once each time the editing branch enters composition:
                // the field is focused when editing starts, not again on each keystroke.
                LaunchedEffect(Unit) { focusRequester.requestFocus() }
            } else {
                // Shows an em dash when there is no compiled rule, so the box never collapses to
                // empty.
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
        // A 34 dp outlined button in the accent colour; tapping it only calls onPreviewDates.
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
    // A null override is checked as an empty string. Example: a valid override "X" becomes
    // smartDsl "X" in Smart mode, with no plain lines and the override cleared.
    if (onValidateDsl(rawSource ?: "")) {
        // The edited text becomes the Smart rule, so the bar shows it as compiled from then on.
        // Its plain-language lines are unknown until the next Analyse, so none are shown.
        onStateChange(
            state.copy(
                mode = RepeatMode.SMART,
                smartDsl = rawSource ?: "",
                smartText = emptyList(),
                smartError = false,
                editingRawDsl = false,
                rawDslOverride = null,
            )
        )
    } else if (state.editingRawDsl) {
        // The draft and the edit flag stay as they were, so the user can keep correcting the text.
        onStateChange(state.copy(editingRawDsl = true))
    } else {
        // Reached only when not editing: a leftover override is dropped and the flag is cleared.
        onStateChange(state.copy(rawDslOverride = null, editingRawDsl = false))
    }
}

/** Updates the edited raw DSL. */
private fun ruleBarTextChange(onStateChange: (RepeatSheetState) -> Unit, state: RepeatSheetState, value: String) {
    // Each keystroke replaces the whole override on a copy of the state captured at composition.
    onStateChange(state.copy(rawDslOverride = value))
}

// Smart-entry body of the repeat sheet: the describe field, the analyse action, the
// error or plain-language result, and the short-month choice dialog.
@Composable
private fun RepeatSmartBody(
    state: RepeatSheetState,
    fallbackStartDate: LocalDate,
    onStateChange: (RepeatSheetState) -> Unit,
    onAnalyse: (String) -> String,
    onRuleToNl: (String) -> String,
    availableCategories: List<String> = emptyList(),
) {
    // Reads the sheet's colour palette from the composition.
    val colors = LocalCalendarColors.current
    // The scope is tied to this composable's composition, so passes still running are cancelled if
    // the Smart body leaves composition, for example on a switch to Manual.
    val scope = rememberCoroutineScope()
    // Start date the short-month dialog is anchored to when no Starts date is picked.
    val anchorDate = state.startDate ?: fallbackStartDate
    // Read the latest state inside the async actions, not the one captured at composition.
    val latestState by rememberUpdatedState(state)
    // True while an analysis is running; the Analyse button is disabled meanwhile.
    var analysing by remember { mutableStateOf(false) }

    // Bottom padding separates the Smart body from the items that follow in the list.
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Heading.
        Text(
            "DESCRIBE IT",
            modifier = Modifier.padding(bottom = 9.dp).helpTopic("repeat.describe"),
            color = colors.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp,
        )

        // Free-text description of the repeat.
        BasicTextField(
            state.smartInput,
            onValueChange = { v -> onStateChange(state.copy(smartInput = v)) },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp)
                    .helpTopic("repeat.describe")
                    .background(colors.surface, RoundedCornerShape(10.dp)),
            textStyle = TextStyle(color = colors.text, fontSize = 14.sp, lineHeight = 21.sp),
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { inner ->
                if (state.smartInput.isEmpty()) {
                    // The hint is drawn before inner(), so the text field and its cursor draw on
                    // top of it. It shows only while the input is empty.
                    Text(
                        "first Monday of every month, 10am",
                        color = colors.muted.copy(alpha = 0.8f), fontSize = 14.sp,
                    )
                }
                inner()
            },
        )

        // Analyse — parses the description and fills in the plain-language mirror.
        // Disabled while a pass runs.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .helpTopic("repeat.analyse")
                    .border(1.5.dp, colors.accent, RoundedCornerShape(9.dp))
                    .clickable(enabled = !analysing) {
                        // Set before launching, so the recomposition that follows disables the
                        // button while the pass runs.
                        analysing = true
                        scope.launch {
                            try {
                                // The input is read as it stood when the pass began; the result
                                // is copied onto the latest state, so later edits are kept.
                                val current = latestState
                                // The parser runs on the Default dispatcher so a slow parse does
                                // not block the UI thread.
                                val dsl = withContext(Dispatchers.Default) { onAnalyse(current.smartInput) }
                                // A blank result skips the rule-to-text call. Example: an empty
                                // dsl gives plain "", an empty smartText and smartError true.
                                val plain =
                                    if (dsl.isBlank()) "" else withContext(Dispatchers.Default) { onRuleToNl(dsl) }
                                // This path sets only the rule, its lines and the error flag. It
                                // leaves mode and smartShortMonthPrompt as they are, unlike
                                // withAnalysedSmartRule, which also sets both.
                                onStateChange(
                                    latestState.copy(
                                        smartDsl = dsl,
                                        smartText = plain.lines().filter { it.isNotBlank() },
                                        smartError = dsl.isBlank(),
                                    ),
                                )
                            } finally {
                                // In finally, so a thrown error or a cancelled coroutine still
                                // turns the button back on.
                                analysing = false
                            }
                        }
                    }
                    .padding(11.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("ANALYSE", color = colors.accent, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.3.sp)
        }

        // Parse error — shown when the last Analyse couldn't understand the description.
        if (state.smartError) {
            // Shown while smartError is set, which the Analyse pass does whenever the parser
            // returns a blank rule.
            Text("Couldn't understand that. Try rephrasing, or switch to Manual.",
                color = exceptionRed, fontSize = 12.5.sp, lineHeight = 18.sp,
                modifier = Modifier.padding(top = 10.dp))
        }

        // Plain-language mirror of the parsed rule, one bulleted row per line.
        if (state.smartText.isNotEmpty()) {
            // The heading and the list appear only when there is at least one line.
            Text("IN PLAIN LANGUAGE",
                modifier = Modifier.padding(top = 22.dp, bottom = 9.dp).helpTopic("repeat.plain"),
                color = colors.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
            Column(
                modifier = Modifier.helpTopic("repeat.plain"),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each entry of smartText becomes one row with a bullet in the accent colour.
                for (line in state.smartText) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text("•  ", color = colors.accent, fontSize = 14.sp)
                        Text(line, color = colors.text, fontSize = 14.sp, lineHeight = 21.sp)
                    }
                }
            }
        }

        // The currently chosen policy is read back from smartDsl, so the dialog marks the last
        // choice. Choosing a policy rewrites the ambiguous piece, refreshes the plain lines and
        // clears the prompt. Dismissing only clears the prompt.
        state.smartShortMonthPrompt?.let { prompt ->
            ShortMonthChoiceDialog(
                prompt.ambiguousDsl,
                anchorDate,
                prompt.day,
                selectedSmartShortMonthPolicy(state.smartDsl, prompt),
                prompt.yearly,
                { policy -> policy.name },
                { policy ->
                    scope.launch {
                        // The chosen policy is attached to the ambiguous piece within the full
                        // rule, so the other clauses are kept.
                        val dsl = smartShortMonthDsl(prompt, policy)
                        // Only the rule-to-text call moves to the Default dispatcher; the string
                        // rewrite above runs on the calling dispatcher.
                        val plain = withContext(Dispatchers.Default) { onRuleToNl(dsl) }
                        // Applied to latestState, so edits made while the text was being produced
                        // are kept.
                        onStateChange(
                            latestState.copy(
                                smartDsl = dsl,
                                smartText = plain.lines().filter { it.isNotBlank() },
                                smartShortMonthPrompt = null,
                            ),
                        )
                    }
                },
                { onStateChange(state.copy(smartShortMonthPrompt = null)) },
            )
        }
    }

}

/**
 * Puts the sheet into Smart mode with the given rule and lines. It works out the short-month
 * prompt from the new rule, then merges manual rows when they are given and withManualRowsFrom
 * accepts them.
 */
fun RepeatSheetState.withAnalysedSmartRule(
    dsl: String,
    plain: String,
    manualRows: ManualRows? = null,
): RepeatSheetState =
    copy(
        smartDsl = dsl,
        smartText = plainLines(plain),
        mode = RepeatMode.SMART,
        smartShortMonthPrompt = analysedShortMonthPrompt(dsl),
    ).withManualRowsIfAny(manualRows, dsl)

/**
 * Like withAnalysedSmartRule, but it keeps the given prompt instead of working one out, so the
 * dialog still has its piece after the rule has been rewritten.
 */
fun RepeatSheetState.withChosenSmartShortMonthPolicy(
    prompt: SmartShortMonthPrompt,
    dsl: String,
    plain: String,
    manualRows: ManualRows? = null,
): RepeatSheetState =
    copy(
        smartDsl = dsl,
        smartText = plainLines(plain),
        mode = RepeatMode.SMART,
        smartShortMonthPrompt = prompt,
    ).withManualRowsIfAny(manualRows, dsl)

/**
 * Returns the receiver unchanged when no rows are given or when withManualRowsFrom returns null.
 */
private fun RepeatSheetState.withManualRowsIfAny(
    rows: ManualRows?,
    dsl: String,
): RepeatSheetState {
    if (rows == null) return this
    return withManualRowsFrom(rows, dsl) ?: this
}

/**
 * Asks for a choice only when all of these hold: exactly one positive top-level clause, exactly
 * one candidate piece within it, and that piece's text appears exactly once in the whole trimmed
 * rule. Any other case gives null and no prompt.
 */
internal fun analysedShortMonthPrompt(dsl: String): SmartShortMonthPrompt? {
    val fullDsl = dsl.trim()
    val sourceClause = analysedPositiveSourceClause(fullDsl) ?: return null
    val candidate = analysedShortMonthCandidate(sourceClause) ?: return null
    // smartShortMonthDsl replaces only the first match, so a piece that appears twice could
    // rewrite the wrong spot; such rules get no prompt.
    if (occurrenceCount(fullDsl, candidate.dsl) != 1) return null
    return SmartShortMonthPrompt(
        fullDsl = fullDsl,
        ambiguousDsl = candidate.dsl,
        day = candidate.day,
        yearly = candidate.yearly,
    )
}

/**
 * Detects the policy by looking for the piece with each policy's marker inside the rule. NEXT is
 * checked before CLAMP, and SKIP is the answer when neither is found.
 */
internal fun selectedSmartShortMonthPolicy(dsl: String, prompt: SmartShortMonthPrompt): MissingDayPolicy =
    when {
        dsl.contains(withPolicy(prompt.ambiguousDsl, MissingDayPolicy.NEXT)) -> MissingDayPolicy.NEXT
        dsl.contains(withPolicy(prompt.ambiguousDsl, MissingDayPolicy.CLAMP)) -> MissingDayPolicy.CLAMP
        else -> MissingDayPolicy.SKIP
    }

/**
 * Blank text gives an empty list; otherwise the text is split on each newline and blank lines in
 * between are kept. Example: "a\n\nb" gives ["a", "", "b"].
 */
private fun plainLines(plain: String): List<String> = if (plain.isBlank()) emptyList() else plain.split("\n")

// Attach the user's short-month policy choice back onto the ambiguous monthday/yeardate piece.
fun smartShortMonthDsl(prompt: SmartShortMonthPrompt, policy: MissingDayPolicy): String {
    // Builds the piece's text with the chosen policy attached.
    val replacement = withPolicy(prompt.ambiguousDsl, policy)
    // A literal, first-match replacement. If the ambiguous text is not found, fullDsl comes back
    // unchanged.
    return prompt.fullDsl.replaceFirst(prompt.ambiguousDsl, replacement)
}

/**
 * Strips the manual dates, unwraps one enclosing brace group, then splits at top level. Example:
 * two positive clauses, or none, give null.
 */
private fun analysedPositiveSourceClause(dsl: String): String? {
    val topLevelClauses = splitTopLevel(unwrapWholeDslGroup(ManualDates.strip(dsl)))
    return topLevelClauses
        .filter { it.isPositiveSmartSourceClause() }
        .singleOrNull()
}

/**
 * Splits the clause on the literal "__&__" joiner and trims each part. The result is null unless
 * exactly one part yields a candidate.
 */
private fun analysedShortMonthCandidate(sourceClause: String): AnalysedShortMonthCandidate? =
    sourceClause
        .split("__&__")
        .map { it.trim() }
        .mapNotNull { toAnalysedShortMonthCandidate(it) }
        .singleOrNull()

/**
 * Tries the part as a monthday first, then as a yeardate. A monthday whose policy is not SKIP
 * fails the takeIf and falls through to the yeardate parse, rather than returning at once.
 */
private fun toAnalysedShortMonthCandidate(clause: String): AnalysedShortMonthCandidate? {
    parseMonthdayComposerState(clause)?.takeIf { it.policy == MissingDayPolicy.SKIP }?.let { monthday ->
        if (!monthdayNeedsShortMonthChoice(monthday.dayFrom, monthday.day)) return null
        // The text is rebuilt from the parsed state instead of copied from the clause, so it must
        // match how the piece is written in the full rule; otherwise occurrenceCount finds no
        // match and there is no prompt.
        return AnalysedShortMonthCandidate(
            dsl = buildMonthdayDsl(monthday.copy(policy = MissingDayPolicy.SKIP), isException = false).dsl,
            day = monthday.day,
            yearly = false,
        )
    }
    // Of the yearly dates, only 29 Feb with SKIP qualifies. Example: 31 Jan or a 29 Feb with
    // another policy returns null here.
    parseYeardateComposerState(clause)?.let { yeardate ->
        if (yeardate.policy != MissingDayPolicy.SKIP) return null
        if (yeardate.day != 29 || yeardate.month != "Feb") return null
        return AnalysedShortMonthCandidate(
            dsl = "29Feb",
            day = 29,
            yearly = true,
        )
    }
    return null
}

/**
 * Removes one pair of braces only when they enclose the whole text. Example: "{a}" gives "a", but
 * "{a} & {b}" comes back as it was, because the depth reaches zero at index 2, before the last
 * character.
 */
private fun unwrapWholeDslGroup(dsl: String): String {
    val text = dsl.trim()
    // Text that does not both start with "{" and end with "}" is returned trimmed.
    if (!text.startsWith("{") || !text.endsWith("}")) return text
    var depth = 0
    text.forEachIndexed { index, ch ->
        when (ch) {
            '{' -> depth++
            '}' -> {
                depth--
                if (depth == 0 && index != text.lastIndex) return text
            }
        }
    }
    // Reached only when the first zero depth is at the last character, so the outer pair matches.
    return text.substring(1, text.lastIndex).trim()
}

/**
 * A clause counts when it is non-empty and starts with neither "!" nor "LIMIT(".
 */
private fun String.isPositiveSmartSourceClause(): Boolean =
    isNotEmpty() && !startsWith("!") && !startsWith("LIMIT(")

/**
 * Counts matches that do not overlap, resuming the search past each one. Example: "aa" in "aaaa"
 * counts 2.
 */
private fun occurrenceCount(text: String, snippet: String): Int {
    var count = 0
    var start = text.indexOf(snippet)
    while (start >= 0) {
        count++
        start = text.indexOf(snippet, start + snippet.length)
    }
    return count
}

@Composable
private fun OneRuleHeading(eventTitle: String, from: LocalDate) {
    // Example: a blank title gives "New event · from", followed by the day number, monthAbbr3 of
    // the month number and the year.
    val c = LocalCalendarColors.current
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.fillMaxWidth(),
    ) {
        val label = eventTitle.ifBlank { "New event" }
        Text(
            "$label · from ${from.day} ${monthAbbr3(from.month.number)} ${from.year}",
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            color = c.faint,
            letterSpacing = 1.2.sp,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        // RepeatSheetTitle accents the last word, so "Rule" is underlined in the accent colour.
        RepeatSheetTitle("Add Rule", modifier = Modifier.helpTopic("screen.add-rule"))
    }
}

/**
 * Offers three policy buttons in a row. Tapping one calls onDone at once, so the empty confirm
 * slot is never needed. The highlighted button comes from prompt.fullDsl, not from any later rule,
 * and the message always names February or April whatever the day.
 */
@Composable
private fun SmartShortMonthChoiceModal(
    prompt: SmartShortMonthPrompt,
    onDone: (SmartShortMonthPrompt, MissingDayPolicy) -> Unit,
    onCancel: () -> Unit,
) {
    // This order sets the left-to-right order of the buttons.
    val policies = listOf(MissingDayPolicy.SKIP, MissingDayPolicy.NEXT, MissingDayPolicy.CLAMP)
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Short months") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(ordinalText(prompt.day) + " is missing in February or April.")
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(
                                Color.Black.copy(alpha = 0.18f),
                                RoundedCornerShape(8.dp)
                                ).padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // A button is marked selected by filling it with the accent colour, using
                    // black text and semi-bold weight.
                    policies.forEach { policy ->
                        val on = policy == selectedSmartShortMonthPolicy(prompt.fullDsl, prompt)
                        TextButton(
                            onClick = { onDone(prompt, policy) },
                            modifier = Modifier.weight(1f),
                            colors =
                                ButtonDefaults.textButtonColors(
                                    containerColor = if (on) LocalCalendarColors.current.accent else Color.Transparent,
                                    contentColor = if (on) Color.Black else Color.White,
                                    ),
                        ) {
                            Text(
                                policy.label,
                                fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onCancel) { Text("Cancel") }
        },
    )
}

/**
 * Labels shown on the buttons: NEXT reads as "forward" and CLAMP as "backward".
 */
private val MissingDayPolicy.label: String
    inline get() =
        when (this) {
            MissingDayPolicy.SKIP -> "skip"
            MissingDayPolicy.NEXT -> "forward"
            MissingDayPolicy.CLAMP -> "backward"
        }

// Shows the title with its last word accented and underlined.
@Composable
private fun RepeatSheetTitle(
    title: String,
    modifier: Modifier = Modifier
) {
    // Splits the title at its last space. Example: "Add Rule" gives lead "Add" and accent "Rule",
    // while "Repeat" gives an empty lead and the whole word accented.
    val colors = localCalendarColors.current
    val lead = title.substringBeforeLast(' ', missingDelimiterValue = "")
    val accentWord = title.substringAfterLast(' ')

    Text(
        text = buildAnnotatedString {
            if (lead.isNotEmpty()) {
                // The space is added back only when there is a lead, so a one-word title has no
                // leading space.
                append("$lead ")
            }
            withStyle(
                SpanStyle(
                    color = colors.accent,
                    textDecoration = TextDecoration.Underline
                )
            ) {
                append(accentWord)
            }
        },
        modifier = modifier.padding(bottom = 16.dp),
        color = colors.text,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = localHeaderFontFamily.current,
        textAlign = TextAlign.Center
    )
}

/**
 * Turns the text-based state into CadenceSettings. An empty or non-numeric repeat count becomes 7,
 * and there is one ordinal pattern for every MonthlyOrdinalMode entry.
 */
private fun RepeatSheetState.toCadenceSettings(): CadenceSettings =
    CadenceSettings(
        everyAmount = repeatEveryTxt.toIntOrNull() ?: 7,
        everyUnit = repeatEveryUnit,
        mode = repeatMode,
        weekdays = weeklyDays.toSet(),
        monthlyPatternType = monthlyPatternType,
        ordinalSelections = MonthlyOrdinalMode.entries.map { mode ->
            val selection = ordinalSelections[mode]
            // A mode with no saved selection gets Monday and both flags false.
            OrdinalPattern(
                mode = mode,
                weekday = DayOfWeek.fromCode(selection?.weekday ?: DayOfWeek.MONDAY.code),
                isFirst = selection?.isFirst ?: false,
                isLast = selection?.isLast ?: false
            )
        }.toSet(),
        dayOfMonth = monthlyDay,
        monthsPattern = monthsPattern
    )

/**
 * The inverse of toCadenceSettings. The count goes back to text, so "abc" round-trips to "7", and
 * the weekdays are sorted by sortOrder.
 */
private fun RepeatSheetState.withCadenceSettings(settings: CadenceSettings): RepeatSheetState =
    copy(
        repeatEveryTxt = settings.everyAmount.toString(),
        repeatEveryUnit = settings.everyUnit,
        repeatMode = settings.mode,
        weeklyDays = settings.weekdays.sortedBy { it.sortOrder },
        monthlyPatternType = settings.normalizedMonthlyPatternType,
        ordinalSelections = MonthlyOrdinalMode.entries.associateWith { mode ->
            val pattern = settings.ordinalSelections.firstOrNull { it.mode == mode }
            // Every ordinal mode gets an entry, filled with Monday and false flags when the
            // settings lack that mode.
            OrdinalSelection(
                weekday = pattern?.weekday ?: DayOfWeek.MONDAY,
                isFirst = pattern?.isFirst ?: false,
                isLast = pattern?.isLast ?: false
            )
        },
        monthlyDay = settings.dayOfMonth,
        monthsPattern = settings.monthsPattern
    )

/**
 * Allows the empty string so the field can be cleared while typing. Otherwise only a positive
 * integer passes: "12" passes, "0" and "-3" fail.
 */
private fun String.isValidIntOrAllowTyping(): Boolean =
    isEmpty() || toIntOrNull()?.let { it > 0 } == true

// Index 0 selects smart mode, any other index manual mode.
private fun selectMode(
    state: RepeatSheetState,
    onComposerStateChange: (RepeatSheetState) -> Unit,
    index: Int
) {
    // Only mode changes; the inputs of both modes stay in the state, so switching back keeps them.
    onComposerStateChange(
        state.copy(
            mode = if (index == 0) RepeatMode.SMART else RepeatMode.MANUAL
        )
    )
}

/**
 * Header of the list. It shows a drag handle and a heading outside sub-panels, then the
 * Smart/Manual toggle, which always shows.
 */
@Composable
private fun LazyItemScope.RepeatSheetHeaderItem(
    colors: CalendarColors,
    state: RepeatSheetState,
    eventTitle: String,
    startDate: LocalDate,
    startTime: LocalTime?,
    onComposerStateChange: (RepeatSheetState) -> Unit,
    currentDsl: String,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        if (!inSubPanel()) {
            // A 38 by 4 dp drag handle, shown only when the sheet is not inside a sub-panel.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 14.dp)
                    .width(38.dp)
                    .height(4.dp)
                    .background(colors.border, RoundedCornerShape(2.dp)),
            )
        }

        // One-rule heading, or the "starts" eyebrow with the sheet title; neither shows in a sub-panel.
        if (!inSubPanel() && state.oneRule) {
            // The one-rule heading prefers the picked start date, while the "starts" line below
            // always uses the event's startDate parameter.
            val from = state.startDate ?: startDate
            OneRuleHeading(eventTitle = eventTitle, from = from)
        } else if (!inSubPanel()) {
            Text(
                text = buildString {
                    append(if (eventTitle.isBlank()) "New event" else eventTitle)
                    append(" · starts ")
                    append(startDate.dayOfMonth)
                    append(" ")
                    append(monthAbbr3(startDate.monthNumber))
                    append(" ")
                    append(startDate.year)
                    // The start time is only shown for sub-daily rules.
                    if (startTime != null && SubDailyRule.appearsIn(currentDsl)) {
                        // Example: with a start time and a sub-daily rule, " at " and
                        // formatClock's text are added; otherwise the line ends with the year.
                        append(" at ")
                        append(formatClock(startTime))
                    }
                },
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 6.dp),
                color = colors.faint,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
            )
            // One word, so the whole of "Repeat" gets the accent and underline.
            RepeatSheetTitle(
                title = "Repeat",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .helpTopic("screen.repeat"),
            )
        }

        // 2-segment toggle: Smart ⇄ Manual.
        val selectedIdx = when (state.mode) {
            // An exhaustive mapping, so the pill's index always matches one of its two options.
            RepeatMode.SMART -> 0
            RepeatMode.MANUAL -> 1
        }
        // The pill's index goes straight to selectMode: 0 selects Smart and 1 selects Manual.
        SegmentedPill(
            options = listOf("Smart", "Manual"),
            selectedIndex = selectedIdx,
            onSelectionChange = {
                selectMode(state, onComposerStateChange, it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 22.dp)
                .helpTopic("repeat.mode"),
            size = SegmentedPillSize.Regular,
        )
    }
}

/** Mode-specific body: Smart or Manual. */
@Composable
private fun LazyItemScope.RepeatSheetBodyItem(
    state: RepeatSheetState,
    startDate: LocalDate,
    onComposerStateChange: (RepeatSheetState) -> Unit,
    onAnalyse: (String) -> String,
    onRuleToNl: (String) -> String,
    availableCategories: List<String>,
) {
    // Both bodies report their edits through onComposerStateChange, the remembered wrapper around
    // the caller's callback.
    when (state.mode) {
        RepeatMode.SMART -> RepeatSmartBody(
            state = state,
            fallbackStartDate = startDate,
            onStateChange = onComposerStateChange,
            onAnalyse = onAnalyse,
            onRuleToNl = onRuleToNl,
            availableCategories = availableCategories,
        )
        RepeatMode.MANUAL -> RepeatManualSection(
            state = state,
            onComposerStateChange = onComposerStateChange,
            availableCategories = availableCategories,
        )
    }
}

/** Note about the hand-picked dates in [RepeatSheetState.manualDsl]. */
@Composable
private fun LazyItemScope.HandPickedNoteItem(state: RepeatSheetState) {
    // Shows nothing when manualDatesSummary finds no summary.
    HandPickedDatesNote(state.manualDsl)
}

@Composable
private fun LazyItemScope.NextTimesItem(
    currentDsl: String,
    state: RepeatSheetState,
    startDate: LocalDate,
    startTime: LocalTime?,
    ruleValid: Boolean,
) {
    // An invalid rule is passed as an empty DSL, so the section never gets a rule that failed
    // validation. The start date prefers the one picked in the sheet.
    NextTimesSection(
        dsl = if (ruleValid) currentDsl else "",
        startDate = state.startDate ?: startDate,
        startTime = startTime,
    )
}

@Composable
private fun LazyItemScope.RepeatStartsItem(
    state: RepeatSheetState,
    startDate: LocalDate,
    onStateChange: (RepeatSheetState) -> Unit,
) {
    // The event's start date is passed as the fallback for when no start date has been picked.
    RepeatStartsSection(state = state, fallbackStartDate = startDate, onStateChange = onStateChange)
}

@Composable
private fun EndsSectionItem(
    state: RepeatSheetState,
    startDate: LocalDate,
    onStateChange: (RepeatSheetState) -> Unit,
    itemScope: LazyItemScope,
) {
    // Runs RepeatEndsSection with the lazy item scope as its receiver, because this function is
    // not itself an extension.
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
    startTime: LocalTime?,
    onComposerStateChange: (RepeatSheetState) -> Unit,
    currentDsl: String,
    onAnalyse: ((String) -> String)?,
    onRuleToNl: ((String) -> String)?,
    availableCategories: List<String>,
    ruleValid: Boolean,
    onStateChange: (RepeatSheetState) -> Unit,
    lazyColumn: LazyListScope,
) {
    // Fixed item order: header, body, hand-picked note (left out in one-rule mode), next times,
    // starts, then ends (only when showEnds).
    with(lazyColumn) {
        item {
            RepeatSheetHeaderItem(colors, state, eventTitle, startDate, startTime, onComposerStateChange, currentDsl)
        }
        item {
            // Null callbacks are replaced by the empty-string defaults here, because the body
            // needs non-null functions.
            RepeatSheetBodyItem(
                state, startDate, onComposerStateChange, onAnalyse ?: ::analyseDefault,
                onRuleToNl ?: ::ruleToNlDefault, availableCategories,
            )
        }
        if (!state.oneRule) {
            item {
                HandPickedNoteItem(state)
            }
        }
        item {
            NextTimesItem(currentDsl, state, startDate, startTime, ruleValid)
        }
        item {
            RepeatStartsItem(state, startDate, onStateChange)
        }
        if (showEnds) {
            item {
                // Passes the item's LazyItemScope on as `this`.
                EndsSectionItem(state, startDate, onStateChange, this)
            }
        }
    }
}

/**
 * Closes the picker and stores the date in one copy, so the caller sees a single state update.
 */
private fun PickStart(
    onStateChange: (RepeatSheetState) -> Unit,
    state: RepeatSheetState,
    picked: LocalDate,
) {
    onStateChange(
        state.copy(
            showStartDatePicker = false,
            startDate = picked,
        ),
    )
}

/**
 * Same as PickStart, for endsDate and its dialog flag.
 */
private fun PickEnd(
    onStateChange: (RepeatSheetState) -> Unit,
    state: RepeatSheetState,
    picked: LocalDate,
) {
    onStateChange(
        state.copy(
            showEndsDatePicker = false,
            endsDate = picked,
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
    onAnalyse: (String) -> String,
    onRuleToNl: (String) -> String,
    onValidateDsl: (String) -> Boolean,
    availableCategories: List<String>,
    startTime: LocalTime,
) {
   // Forwards everything to RepeatSheet; here the callbacks are non-null and a start time is
   // required.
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
    // Validates the compiled DSL rather than the raw override text. On success it only clears
    // smartError. A failing rule leaves the flag as it was.
    if (onValidateDsl(state.compiledDsl())) {
        onStateChange(
            state.copy(
                smartError = false,
            ),
        )
    }
}

/**
 * Like ruleBarTextChange, it sets rawDslOverride to the new text on a copy of the given state.
 */
private fun RuleDslChanged(
    onStateChange: (RepeatSheetState) -> Unit,
    state: RepeatSheetState,
    it: String,
) {
    onStateChange(
        state.copy(
            rawDslOverride = it,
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

/**
 * Unlike the inline handler in RepeatSmartBody, it also clears smartError, so the error text goes
 * away as soon as the input changes.
 */
private fun SmartInputChanged(
    onStateChange: (RepeatSheetState) -> Unit,
    state: RepeatSheetState,
    it: String,
) {
    onStateChange(
        state.copy(
            smartInput = it,
            smartError = false,
        ),
    )
}

/**
 * Sets the flag before the coroutine starts, so it is already true when launch returns. The same
 * flag holder is passed to runSmartAnalysis.
 */
private fun StartAnalysis(
    scope: CoroutineScope,
    analysing: MutableState<Boolean>,
    onStateChange: (RepeatSheetState) -> Unit,
    onAnalyse: (String) -> String,
    latestState: State<RepeatSheetState>,
    onRuleToNl: (String) -> String,
    availableCategories: List<String>,
) {
    setAnalysing(analysing, true)
    scope.launch {
        runSmartAnalysis(onStateChange, onAnalyse, latestState, onRuleToNl, availableCategories, analysing)
    }
}

private fun SmartPromptDsl(prompt: SmartShortMonthPrompt, policy: MissingDayPolicy): String {
    return smartShortMonthDsl(prompt, policy)
}

/**
 * Runs repeatSmartBodyPromptUpdate in the given scope with the prompt, the chosen policy and the
 * latest-state holder.
 */
private fun ApplyPromptDsl(
    scope: CoroutineScope,
    prompt: SmartShortMonthPrompt,
    onStateChange: (RepeatSheetState) -> Unit,
    latestState: State<RepeatSheetState>,
    onRuleToNl: (String) -> String,
    availableCategories: List<String>,
    policy: MissingDayPolicy,
) {
    scope.launch {
        repeatSmartBodyPromptUpdate(prompt, policy, onStateChange, latestState, onRuleToNl, availableCategories)
    }
}

// Decoration for the smart input field: shows a placeholder while the input is empty.
@Composable
private fun SmartInputContainer(
    state: RepeatSheetState,
    colors: CalendarColors,
    innerTextField: @Composable () -> Unit,
) {
    // Pads the field by 14 dp and draws the hint first, so the field and its cursor draw on top of
    // it. The hint shows only while the input is empty.
    Box(
        modifier = Modifier.padding(14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        if (state.smartInput.isEmpty()) {
            Text(
                "e.g. every Friday except bank holidays, the last Thursday of the month, every full moon…",
                color = colors.faint,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
        }
        innerTextField()
    }
}


private fun latestStateValue(
    latestState: State<RepeatSheetState>,
): RepeatSheetState {
    // Returns the value current at the moment of the call, so a coroutine reading it gets the
    // newest state rather than the one from composition.
    return latestState.value
}

private fun analysingValue(analysing: MutableState<Boolean>): Boolean {
    return analysing.value
}

private fun setAnalysing(analysing: MutableState<Boolean>, value: Boolean) {
    // Writing a MutableState value triggers recomposition of everything that reads it, such as the
    // enabled state of the Analyse button.
    analysing.value = value
}

@Composable
private fun SmartBodyUpdate(
    state: RepeatSheetState,
    fallbackStartDate: LocalDate,
    onStateChange: (RepeatSheetState) -> Unit,
    onAnalyse: (String) -> String,
    onRuleToNl: (String) -> String,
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
