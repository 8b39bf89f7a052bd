package com.ralrazo.ui.sheets.repeat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize
import com.ralrazo.ui.new_event.formatClock
import com.example.cal.rules.SubDailyRule
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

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
        // The drag handle only shows when the sheet stands alone, not inside a sub-panel.
        if (!inSubPanel()) {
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
            // A start date set in the sheet's state takes precedence over the event's own start
            // date; the event's date is only the fallback.
            val from = state.startDate ?: startDate
            OneRuleHeading(eventTitle = eventTitle, from = from)
        } else if (!inSubPanel()) {
            // This eyebrow always uses the event's start date, never the state's start date,
            // unlike the one-rule heading and the next-times preview.
            Text(
                text = buildString {
                    // A blank title, including whitespace-only, reads as "New event".
                    append(if (eventTitle.isBlank()) "New event" else eventTitle)
                    append(" · starts ")
                    append(startDate.dayOfMonth)
                    append(" ")
                    append(monthAbbr3(startDate.monthNumber))
                    append(" ")
                    append(startDate.year)
                    // The start time is only shown for sub-daily rules.
                    if (startTime != null && SubDailyRule.appearsIn(currentDsl)) {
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
            RepeatSheetTitle(
                title = "Repeat",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .helpTopic("screen.repeat"),
            )
        }

        // 2-segment toggle: Smart ⇄ Manual.
        val selectedIdx = when (state.mode) {
            RepeatMode.SMART -> 0
            RepeatMode.MANUAL -> 1
        }
        SegmentedPill(
            items = listOf("Smart", "Manual"),
            selectedIdx = selectedIdx,
            onSelect = {
                onRepeatModeSelected(onComposerStateChange, state, it)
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
    onAnalyse: (String) -> Unit,
    onRuleToNl: (String) -> Unit,
    availableCategories: List<String>,
) {
    // This is exhaustive over RepeatMode, so exactly one body shows for each mode.
    when (state.mode) {
        RepeatMode.SMART -> RepeatSmartBody(
            state = state,
            startDate = startDate,
            onComposerStateChange = onComposerStateChange,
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
    // The preview only receives the composed rule when it is valid; otherwise it gets an empty
    // rule string. Its start uses the same fallback as the one-rule heading: the state's start
    // date, else the event's.
    NextTimesSection(
        dsl = if (ruleValid) currentDsl else "",
        from = state.startDate ?: startDate,
        startTime = startTime,
    )
}

@Composable
private fun LazyItemScope.RepeatStartsItem(
    state: RepeatSheetState,
    startDate: LocalDate,
    onStateChange: (RepeatSheetState) -> Unit,
) {
    RepeatStartsSection(state = state, startDate = startDate, onStateChange = onStateChange)
}
