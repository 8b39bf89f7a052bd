/*
 * Draws the start and end sections of the repeat sheet. Both read one immutable RepeatSheetState
 * and report every edit by passing a full copy to onStateChange. The start section takes its label
 * and hint from what the compiled DSL implies. The end section maps four end modes onto a
 * segmented pill and shows the editor for the selected mode beneath it. Date pickers are only
 * asked for by setting showStartDatePicker or showEndsDatePicker on the copy; neither section
 * draws a picker itself.
 */
package com.ralrazo.ui.sheets.repeat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.help.helpTopic
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize
import com.example.cal.rules.SubDailyRule
import kotlinx.datetime.LocalDate

@Composable
internal fun RepeatStartsSection(
    state: RepeatSheetState, fallbackStartDate: LocalDate, onStateChange: (RepeatSheetState) -> Unit,
) {
    val cc = LocalCalendarColors.current
    // The DSL is compiled on every recomposition, but the two remembered values below are
    // recomputed only when the result changes by equality.
    val dsl = state.compiledDsl()
    val mode = remember(dsl) { startModeFor(dsl) }
    val phasesFromStart = remember(dsl) { phasesFromStartDate(dsl) }
    // The help topic switches with oneRule, so a single-rule sheet points at a different help
    // entry than a multi-rule one.
    Column(Modifier.fillMaxWidth().padding(bottom = 22.dp).helpTopic(if (state.oneRule) "repeat.from" else "repeat.starts")) {
        // oneRule takes priority over mode, so the label is "FROM" whatever the mode. With oneRule
        // false, StartMode.ON gives "STARTS ON" and any other mode gives "STARTS AFTER".
        Text(if (state.oneRule) "FROM" else if (mode == StartMode.ON) "STARTS ON" else "STARTS AFTER",
            color = cc.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp,
            modifier = Modifier.padding(top = 14.dp, bottom = 5.dp))
        Box(Modifier.fillMaxWidth().background(cc.surface, RoundedCornerShape(12.dp))
            .clickable { onStateChange(state.copy(showStartDatePicker = true)) }.padding(horizontal = 16.dp, vertical = 14.dp)) {
            // A null startDate shows fallbackStartDate, but the fallback is only displayed and is
            // never written into the state.
            Text(formatSlashDate(state.startDate ?: fallbackStartDate),
                color = cc.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(
            if (state.oneRule) "The rule starts here. Nothing before this date changes."
            else startHint(mode, phasesFromStart),
            color = cc.muted, fontSize = 12.sp, lineHeight = 17.sp,
            modifier = Modifier.padding(top = 7.dp),
        )
    }
}

/**
 * Checks are ordered, so ON wins even when phasesFromStart is true. This function is reached only
 * when oneRule is false.
 */
private fun startHint(mode: StartMode, phasesFromStart: Boolean): String = when {
    mode == StartMode.ON ->
        "This date is the first occurrence, and the repeat is counted from it."
    phasesFromStart ->
        "The first match on or after this date. The repeat cycle is counted from here."
    else ->
        "The first match on or after this date. Nothing before it is shown."
}

@Composable
internal fun RepeatEndsSection(
    state: RepeatSheetState, fallbackStartDate: LocalDate, onStateChange: (RepeatSheetState) -> Unit,
) {
    val cc = LocalCalendarColors.current
    // When a sub-daily rule appears in the compiled DSL, an extra tag is passed to the help topic.
    val withinDay = SubDailyRule.appearsIn(state.compiledDsl())
    Column(
        Modifier.fillMaxWidth().padding(bottom = 22.dp).helpTopic(
            "repeat.ends",
            if (withinDay) setOf("the rule repeats within a day") else emptySet(),
        ),
    ) {
        Text("ENDS", color = cc.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            letterSpacing = 1.3.sp, modifier = Modifier.padding(bottom = 9.dp))
        // The indices used below must follow the order of this options list; reordering one
        // without the other selects the wrong mode.
        SegmentedPill(
            options = listOf("Never", "On date", "After N", "For"),
            selectedIndex = when (state.endsMode) {
                EndsMode.NEVER -> 0
                EndsMode.ON_DATE -> 1
                EndsMode.AFTER_COUNT -> 2
                EndsMode.FOR -> 3
            },
            onSelectionChange = { i ->
                val mode = when (i) { 0 -> EndsMode.NEVER; 1 -> EndsMode.ON_DATE; 2 -> EndsMode.AFTER_COUNT; else -> EndsMode.FOR }
                onStateChange(state.copy(
                    endsMode = mode,
                    endsDate = state.endsDate ?: if (mode == EndsMode.ON_DATE) fallbackStartDate else null,
                ))
            },
            modifier = Modifier.fillMaxWidth(),
            size = SegmentedPillSize.Regular,
        )
        when (state.endsMode) {
            EndsMode.ON_DATE -> Box(
                Modifier.fillMaxWidth().padding(top = 10.dp).background(cc.surface, RoundedCornerShape(12.dp))
                    .clickable { onStateChange(state.copy(showEndsDatePicker = true)) }.padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                // Without an endsDate the box shows a placeholder in the faint colour, so it still
                // reads as tappable.
                Text(
                    state.endsDate?.let { formatSlashDate(it) } ?: "Pick a date\u2026",
                    color = if (state.endsDate != null) cc.text else cc.faint,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            EndsMode.AFTER_COUNT -> {
                Row(
                    Modifier.fillMaxWidth().padding(top = 10.dp).background(cc.surface, RoundedCornerShape(12.dp))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The decrement is clamped, so tapping minus at 1 leaves endsCount at 1. Plus
                    // simply adds one.
                    EndsStepButton("\u2212") { onStateChange(state.copy(endsCount = (state.endsCount - 1).coerceAtLeast(1))) }
                    Text("${state.endsCount} occurrences", color = cc.text, fontSize = 13.5.sp,
                        fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    EndsStepButton("+") { onStateChange(state.copy(endsCount = state.endsCount + 1)) }
                }
                // This is the same sub-daily check as withinDay, recompiling the DSL. The hint
                // tells the user that each occurrence within a day adds to the count.
                if (SubDailyRule.appearsIn(state.compiledDsl())) {
                    Hint("Each time counts, not each day.")
                }
            }
            EndsMode.FOR -> {
                Row(
                    Modifier.fillMaxWidth().padding(top = 10.dp).background(cc.surface, RoundedCornerShape(12.dp))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The duration amount is clamped at 1 in the same way as the occurrence count.
                    EndsStepButton("\u2212") { onStateChange(state.copy(endsForAmount = (state.endsForAmount - 1).coerceAtLeast(1))) }
                    Text(state.endsForAmount.toString(), color = cc.text, fontSize = 13.5.sp,
                        fontWeight = FontWeight.SemiBold)
                    EndsStepButton("+") { onStateChange(state.copy(endsForAmount = state.endsForAmount + 1)) }
                    // selectedValue is compared against endsForUnit, and onSelect stores whatever
                    // DropdownSelect passes back into endsForUnit.
                    DropdownSelect(
                        options = listOf("hours" to "Hour", "days" to "Day", "weeks" to "Week", "months" to "Month"),
                        selectedValue = state.endsForUnit, onSelect = { onStateChange(state.copy(endsForUnit = it)) },
                    )
                }
                Hint("Runs from the start for this long, then stops.")
            }
            // NEVER needs no further input, so nothing is drawn under the pill.
            EndsMode.NEVER -> {}
        }
    }
}

@Composable
private fun EndsStepButton(symbol: String, onClick: () -> Unit) {
    val cc = LocalCalendarColors.current
    Box(
        Modifier.size(30.dp).background(cc.surface2, RoundedCornerShape(8.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(symbol, color = cc.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Day and month are zero-padded to two digits and the year is not padded, so day 5 of month 3
 * becomes "05/03/" followed by the year.
 */
private fun formatSlashDate(date: LocalDate): String =
    "${date.dayOfMonth.toString().padStart(2, '0')}/${date.monthNumber.toString().padStart(2, '0')}/${date.year}"
