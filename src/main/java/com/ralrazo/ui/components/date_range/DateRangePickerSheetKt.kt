/*
 * Helpers for a date-range picker sheet. They write the picked date and the visible calendar month
 * into MutableState holders that the caller owns, and draw one day cell of a highlighted range.
 * They also turn three digit fields (day, month and year) into a LocalDate. segmentedPartEdited
 * stores a part's raw text and then calls segmentedEmitIfComplete, which calls onDateChange only
 * when all three parts form a real date.
 */
package com.ralrazo.ui.components.date_range

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.ralrazo.models.units.Month
import com.ralrazo.ui.components.calendar_preview.drawTodayRing
import com.ralrazo.ui.components.calendar_preview.drawWasRing
import com.ralrazo.ui.util.readableOn
import kotlinx.datetime.LocalDate

/**
 * Tapping a date changes only the pick, so the calendar stays on the month already shown, unlike
 * onTypedDate.
 */
internal fun onPickedDate(picked: MutableState<LocalDate>, date: LocalDate) {
    setPickedDate(picked, date)
}

// A date typed into the fields also moves the calendar to that date's month.
internal fun onTypedDate(picked: MutableState<LocalDate>, viewMonth: MutableState<Month>, date: LocalDate) {
    setPickedDate(picked, date)
    // Month takes the month number first, then the year, so 2024-03-15 moves the view to Month(3,
    // 2024).
    setViewMonth(viewMonth, Month(date.monthNumber, date.year))
}

@Composable
private fun RowScope.CancelLabel(bodyFont: FontFamily) = Text(
    "Cancel",
    fontSize = 14.sp,
    fontWeight = FontWeight.Bold,
    fontFamily = bodyFont
)

@Composable
private fun RowScope.ContinueLabel(accent: Color, bodyFont: FontFamily) = Text(
    "Continue",
    color = readableOn(Color.White, accent),
    fontSize = 14.sp,
    fontWeight = FontWeight.Bold,
    fontFamily = bodyFont
)

private fun pickedDate(picked: MutableState<LocalDate>): LocalDate = picked.value

private fun setPickedDate(picked: MutableState<LocalDate>, date: LocalDate) {
    picked.value = date
}

private fun viewMonthValue(viewMonth: MutableState<Month>): Month = viewMonth.value

private fun setViewMonth(viewMonth: MutableState<Month>, month: Month) {
    viewMonth.value = month
}

internal fun drawRangeDayCell(
    parentScope: DrawScope,
    inset: Dp,
    slot: RangeSlot,
    edge: RowEdge,
    band: Color,
    isEnd: Boolean,
    accent: Color,
    isToday: Boolean,
    capInk: Color,
    isWas: Boolean,
    wasColor: Color
) = with(parentScope) {
    val insetPx = inset.toPx()
    // The circle fills the cell height minus the inset on each side; for example, a 48px cell with
    // a 4px inset gives a 20px radius.
    val radius = size.height / 2f - insetPx
    // The band is drawn first so that the accent circle and rings paint over it.
    drawBand(slot, edge, insetPx, radius, band)
    if (isEnd) drawCircle(accent, radius)
    if (isEnd && isToday) drawTodayRing(capInk, radius)
    // End cells can get the today ring on top of their accent circle, while the was ring is drawn
    // only on cells that are not range ends.
    if (isWas && !isEnd) drawWasRing(wasColor, radius)
}

private fun segmentedPartText(
    dayText: MutableState<String>,
    monthText: MutableState<String>,
    yearText: MutableState<String>,
    part: DatePart
) = when (part) {
    DatePart.Day -> dayText.value
    DatePart.Month -> monthText.value
    DatePart.Year -> yearText.value
}

private fun segmentedPartEdited(
    onDateChange: (LocalDate) -> Unit,
    dayText: MutableState<String>,
    monthText: MutableState<String>,
    yearText: MutableState<String>,
    part: DatePart,
    raw: String
) {
    when (part) {
        // Each branch stores the new raw text in its own part before the completeness check, so
        // the check reads the updated value.
        DatePart.Day -> dayText.value = raw; DatePart.Month -> monthText.value =
        raw; DatePart.Year -> yearText.value = raw
    }
    segmentedEmitIfComplete(onDateChange, dayText, monthText, yearText)
}

private fun segmentedPartChanged(
    onPartChange: (DatePart, String) -> Unit,
    part: DatePart,
    rawValue: String
) = onPartChange(part, rawValue)

private fun dayTextValue(dayText: MutableState<String>): String = dayText.value

private fun setDayTextValue(dayText: MutableState<String>, value: String) {
    dayText.value = value
}

private fun monthTextValue(monthText: MutableState<String>): String = monthText.value

private fun setMonthTextValue(monthText: MutableState<String>, value: String) {
    monthText.value = value
}

private fun yearTextValue(yearText: MutableState<String>): String = yearText.value

private fun setYearTextValue(yearText: MutableState<String>, value: String) {
    yearText.value = value
}

// Reports a date only once all three parts form a valid calendar date.
private fun segmentedEmitIfComplete(
    onDateChange: (LocalDate) -> Unit,
    dayText: MutableState<String>,
    monthText: MutableState<String>,
    yearText: MutableState<String>
) {
    // If any part is empty or not an integer, nothing is reported and the last emitted date stays
    // in effect.
    val day = dayTextValue(dayText).toIntOrNull() ?: return
    val month = monthTextValue(monthText).toIntOrNull() ?: return
    val year = yearTextValue(yearText).toIntOrNull() ?: return
    // The length test runs on the raw year text, so a partial year like "202" is held back while
    // "0024" passes.
    if (!(yearTextValue(yearText).length >= 4 && month in 1..12 && day>= 1)) return
    val dim = Month(month, year).length
    // The day is checked against the month's length first, because LocalDate's constructor throws
    // on an out-of-range day such as 31 April.
    if (day > dim) return
    onDateChange(LocalDate(year, month, day))
}

private fun compactDatePartChanged(
    onPartChange: (DatePart, String) -> Unit,
    part: DatePart,
    rawValue: String
) = onPartChange(part, rawValue)

private fun digitsOnlyChange(onValueChange: (String) -> Unit, maxLength: Int, raw: String) {
    // Non-digits are removed before truncating, so "1a23" with maxLength 2 becomes "12", not "1".
    onValueChange(raw.filter { it.isDigit() }.take(maxLength))
}
