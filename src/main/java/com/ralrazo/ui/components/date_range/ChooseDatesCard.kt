/*
 * Draws a floating date-range picker card from a RangeSelection, a viewed month and today's date,
 * and keeps no state of its own. Every tap, month change, aim change or clear goes back out
 * through a callback, so nothing on screen changes until the caller passes new values in.
 * ChooseDatesCard works out a readable accent once and passes it to both the grid and the prompt
 * row. PromptRow gets its text and flags from rangeCardPrompt, then decides whether to show the
 * START / END toggle and the Clear chip. AimSegments and AimSegment draw that toggle, and which
 * segment is marked comes only from selection.target.
 */
package com.ralrazo.ui.components.date_range

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.help.HelpButton
import com.ralrazo.help.helpTopic
import com.ralrazo.models.units.Month
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.calendar_preview.SharedCalendarHeader
import com.ralrazo.ui.components.calendar_preview.SharedCalendarWeekdayHeader
import com.ralrazo.ui.components.calendar_preview.calendarSwipeModifier
import com.ralrazo.ui.components.date_picker.PickerActions
import com.ralrazo.ui.components.date_picker.PickerCardSurface
import com.ralrazo.ui.screens.calendar_view.TodayChip
import com.ralrazo.ui.util.asAccentOn

import kotlinx.datetime.LocalDate

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Floating "Choose Dates" card for picking a date range.
 *
 * The grid is the compact range mark ([RangeCalendarGrid]) and the footer runs the shared
 * [PickerActions], whose submit action is enabled once both edges are set.
 */
@Composable
fun ChooseDatesCard(
    selection: RangeSelection,
    viewMonth: Month,
    today: LocalDate,
    accent: Color,
    onViewMonth: (Month) -> Unit,
    onPick: (LocalDate) -> Unit,
    onToday: () -> Unit,
    onClear: () -> Unit,
    onCancel: () -> Unit,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
    onAim: (RangeEnd) -> Unit = {},
) {
    // Every child here reads the palette from the composition local, so a caller or preview has to
    // provide LocalCalendarColors above this card.
    val colors = LocalCalendarColors.current
    // Floats on the page colour, so the accent is adjusted to stay readable against it.
    val readableAccent = remember(accent, colors.bg) { accent.asAccentOn(colors.bg) }

    // todayShown is true only when the viewed month is today's month and today is the start or the
    // end; if today falls in the viewed month but is neither edge, it stays false.
    PickerCardSurface(modifier, PaddingValues(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 10.dp), 6.dp) {
        // Title + ⌖ Today, then the month nav row, then the weekday row + the compact grid.
        ChooseDatesHeader(
            todayShown = viewMonth == Month(today.monthNumber, today.year) &&
                (selection.start == today || selection.end == today),
            onToday = onToday,
        )
        // The arrows and the swipe below both compute previous() or next() from the viewMonth
        // passed in, so two quick taps before the caller recomposes both ask for the same
        // neighbour month.
        SharedCalendarHeader(
            colors = colors,
            previewMonth = viewMonth,
            onPreviousMonth = { onViewMonth(viewMonth.previous()) },
            onNextMonth = { onViewMonth(viewMonth.next()) },
            modifier = Modifier.helpTopic("date.grid"),
        )
        // Swiping the grid pages between months.
        Column(
            modifier =
                Modifier.fillMaxWidth().helpTopic("date.grid").calendarSwipeModifier(
                    onPreviousMonth = { onViewMonth(viewMonth.previous()) },
                    onNextMonth = { onViewMonth(viewMonth.next()) },
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The weekday row sits inside the swipeable Column, so a swipe that starts on the
            // weekday labels also pages the month.
            SharedCalendarWeekdayHeader(colors)
            // The grid gets readableAccent rather than the raw accent, and day taps go straight to
            // the caller through onPick without being filtered here.
            RangeCalendarGrid(
                month = viewMonth,
                start = selection.start,
                end = selection.end,
                today = today,
                accent = readableAccent,
                colors = colors,
                onPick = onPick,
                rowHeight = 42.dp,
            )
        }

        // One prompt line under the grid, paired with the START / END aim toggle and the
        // Clear chip.
        PromptRow(selection, readableAccent, onAim, onClear)

        // Cancel · submit; shown but disabled until the selection is complete.
        PickerActions(
            onCancel = onCancel,
            onContinue = onContinue,
            height = 46.dp,
            continueEnabled = selection.isComplete,
        )
    }
}

/** `Choose <Dates>` + the slim ⌖ Today chip and the help button. */
@Composable
private fun ChooseDatesHeader(todayShown: Boolean, onToday: () -> Unit) {
    // This is the theme palette, so "Dates" uses colors.accent and not the adjusted accent that
    // ChooseDatesCard passes down.
    val colors = LocalCalendarColors.current
    Row(
        modifier = Modifier.fillMaxWidth().height(36.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take all the width the chip and help button leave, which
        // pushes those two to the right end of the row.
        Text(
            text =
                buildAnnotatedString {
                    append("Choose ")
                    withStyle(SpanStyle(color = colors.accent)) { append("Dates") }
                },
            modifier = Modifier.weight(1f).padding(start = 4.dp),
            color = colors.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalHeaderFontFamily.current,
        )
        // todayShown is passed as quiet, so how the chip reacts to it depends entirely on
        // TodayChip.
        TodayChip(onClick = onToday, quiet = todayShown)
        HelpButton(Modifier.padding(start = 2.dp))
    }
}

/**
 * The prompt line + Clear chip, which also carries the **two-segment aim toggle** when the
 * prompt allows it. [onAim] tells the caller which edge the next day tap sets.
 */
@Composable
private fun PromptRow(
    selection: RangeSelection,
    accent: Color,
    onAim: (RangeEnd) -> Unit,
    onClear: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val family = LocalBodyFontFamily.current
    // The prompt is recomputed on each recomposition from the selection, and its length, message,
    // isProblem and showsAim fields drive everything else in this row.
    val prompt = rangeCardPrompt(selection)
    Row(
        modifier = Modifier.fillMaxWidth().height(30.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // If isProblem is set, the whole line, length part included, is drawn in the danger
        // colour; otherwise it is muted, and it is kept to one line.
        Text(
            text =
                buildAnnotatedString {
                    // A null length leaves only the message; a non-null length is drawn bold and
                    // followed by a " · " separator before the message.
                    prompt.length?.let {
                        withStyle(SpanStyle(color = colors.text, fontWeight = FontWeight.Bold)) {
                            append(it)
                        }
                        append(" · ")
                    }
                    append(prompt.message)
                },
            color = if (prompt.isProblem) colors.danger else colors.muted,
            fontSize = 11.5.sp,
            fontFamily = family,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        // The toggle appears only when the prompt allows it, and its marked segment follows
        // selection.target rather than which edges are already set.
        if (prompt.showsAim) AimSegments(selection.target, accent, onAim)
        // The Clear chip depends only on start, so a selection with only an end set shows no Clear
        // chip.
        if (selection.start != null) {
            // A 99.dp corner is larger than half of this chip's height, and RoundedCornerShape
            // clamps it, so the ends become full semicircles.
            val pill = RoundedCornerShape(99.dp)
            // Clip comes before clickable so the press feedback stays inside the pill, and padding
            // comes after it so the padded area is part of the tap target.
            Box(
                modifier =
                    Modifier.clip(pill)
                        .border(1.dp, colors.border, pill)
                        .clickable(onClick = onClear)
                        .padding(horizontal = 9.dp, vertical = 3.dp),
            ) {
                Text(
                    text = "Clear",
                    color = colors.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = family,
                )
            }
        }
    }
}

/**
 * The START / END segmented toggle. Tapping either segment aims the grid at that edge.
 */
@Composable
private fun AimSegments(target: RangeEnd, accent: Color, onAim: (RangeEnd) -> Unit) {
    val colors = LocalCalendarColors.current
    val pill = RoundedCornerShape(99.dp)
    // The surface2 fill with 2.dp padding makes the track, and the marked segment sits inside it
    // with its own fill and border.
    Row(
        modifier = Modifier.clip(pill).background(colors.surface2).padding(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each segment reports its own RangeEnd; tapping the segment that is already marked still
        // calls onAim with the same value.
        AimSegment("START", target == RangeEnd.Start, accent) { onAim(RangeEnd.Start) }
        AimSegment("END", target == RangeEnd.End, accent) { onAim(RangeEnd.End) }
    }
}

/**
 * One segment of the toggle; the marked state changes the fill, border and label colour, and also
 * the accessibility semantics.
 */
@Composable
private fun AimSegment(label: String, aimed: Boolean, accent: Color, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val pill = RoundedCornerShape(99.dp)
    Box(
        modifier =
            Modifier.clip(pill)
                .then(
                    if (aimed) {
                        // The marked segment gets the surface fill and a 1.5.dp accent border on
                        // the same pill shape, so it stands out from the surface2 track.
                        Modifier.background(colors.surface).border(1.5.dp, accent, pill)
                    } else {
                        // A plain Modifier leaves the chain unchanged, so an unmarked segment
                        // shows the track behind it.
                        Modifier
                    },
                )
                .clickable(onClick = onClick)
                .semantics {
                    // selected together with Role.Tab tells accessibility services which segment
                    // is current, matching what the border shows.
                    selected = aimed
                    role = Role.Tab
                }
                .padding(horizontal = 10.dp, vertical = 3.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Only the marked segment's label uses the accent; the other uses the muted colour.
        Text(
            text = label,
            color = if (aimed) accent else colors.muted,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
            letterSpacing = 0.8.sp,
        )
    }
}

/**
 * The preview shows a complete range aimed at End, with today in the viewed month but on neither
 * edge, so todayShown is false.
 */
@Preview
@Composable
private fun ChooseDatesCard_Preview() {
    // The provider has to wrap the call because the accent argument reads
    // LocalCalendarColors.current, which resolves to LightSandColors only inside this block.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        ChooseDatesCard(
            selection =
                RangeSelection(
                    start = LocalDate(2026, 6, 10),
                    end = LocalDate(2026, 6, 16),
                    target = RangeEnd.End,
                ),
            viewMonth = Month(6, 2026),
            today = LocalDate(2026, 6, 3),
            accent = LocalCalendarColors.current.accent,
            onViewMonth = {},
            onPick = {},
            onToday = {},
            onClear = {},
            onCancel = {},
            onContinue = {},
        )
    }
}
