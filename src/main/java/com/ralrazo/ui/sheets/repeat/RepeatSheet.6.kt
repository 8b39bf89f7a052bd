package com.ralrazo.ui.sheets.repeat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.localCalendarColors
import com.ralrazo.localHeaderFontFamily

// Shows the title with its last word accented and underlined.
@Composable
private fun RepeatSheetTitle(
    title: String,
    modifier: Modifier = Modifier
) {
    val colors = localCalendarColors.current
    // With no space the lead is empty and the whole title is accented, so "Repeat" stays whole
    // while "Repeat weekly" splits into "Repeat" and "weekly".
    val lead = title.substringBeforeLast(' ', missingDelimiterValue = "")
    val accentWord = title.substringAfterLast(' ')

    Text(
        text = buildAnnotatedString {
            // Skipping an empty lead avoids a stray leading space before a single-word title.
            if (lead.isNotEmpty()) {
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
 * Blank or non-numeric repeat text falls back to 7. Every MonthlyOrdinalMode gets a pattern, and a
 * missing selection defaults to Monday with neither first nor last set.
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
 * Weekdays are kept sorted by sortOrder, and every MonthlyOrdinalMode gets a selection, so lookups
 * by mode never miss.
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
 * Empty text passes so the field can be cleared while typing; zero, negatives, non-digits and
 * values beyond Int range fail.
 */
private fun String.isValidIntOrAllowTyping(): Boolean =
    isEmpty() || toIntOrNull()?.let { it > 0 } == true

// Index 0 selects smart mode, any other index manual mode.
private fun selectMode(
    state: RepeatSheetState,
    onComposerStateChange: (RepeatSheetState) -> Unit,
    index: Int
) {
    onComposerStateChange(
        state.copy(
            repeatMode = if (index == 0) RepeatMode.SMART else RepeatMode.MANUAL
        )
    )
}
