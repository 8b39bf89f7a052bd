/*
 * Lays out the calendar preview sheet: a month header, a month pager and a legend in a body
 * column, with an actions bar below them that does not scroll. Both the header and the pager read
 * the shared previewMonth state. Both get the caller's showPreviousMonth and showNextMonth
 * callbacks, so the caller changes the month. In input mode the pager also gets toggleUserDate,
 * which edits userSelectedDates, and confirming reads that set. Whether the sheet sits in a sub
 * panel decides between a scrolling body and a docked one that fills the panel.
 */
package com.ralrazo.ui.components.calendar_preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.models.units.Month
import com.ralrazo.ui.sheetHeightFraction
import com.ralrazo.ui.inSubPanel
import kotlinx.datetime.LocalDate

/**
 * Content of the calendar preview bottom sheet: the month header, the month
 * pager and the legend in a body column, followed by a pinned actions bar.
 */
@Composable
private fun ColumnScope.CalendarPreviewModalBody(
    colors:                CalendarColors,
    previewMonth:          MutableState<Month>,
    highlights:            List<CalendarHighlight>,
    isInputMode:           Boolean,
    today:                 LocalDate,
    prevHighlightMap:      Map<LocalDate, List<CalendarHighlight>>,
    currHighlightMap:      Map<LocalDate, List<CalendarHighlight>>,
    nextHighlightMap:      Map<LocalDate, List<CalendarHighlight>>,
    eventColour:           Color,
    selectedDate:          LocalDate?,
    userSelectedDates:     MutableState<Set<LocalDate>>,
    onDismiss:             () -> Unit,
    onConfirmWithOverrides: ((List<DateOverride>) -> Unit)?,
    onConfirm:             () -> Unit,
    showPreviousMonth:     () -> Unit,
    showNextMonth:         () -> Unit,
    toggleUserDate:        (LocalDate) -> Unit,
) {
    // The fraction is passed to fillMaxHeight, so the whole sheet takes that share of the
    // available height. The weighted body column and the actions bar then split that height.
    val scrollableContentHeight = sheetHeightFraction()

    // The outer column holds the body and the actions bar. The top padding is dropped inside a sub
    // panel.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(scrollableContentHeight)
                .padding(horizontal = 20.dp)
                .padding(top = if (inSubPanel()) 0.dp else 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // In a sub panel the body fills the panel height instead of scrolling.
        val docked = inSubPanel()
        val modifier = if (docked) Modifier else Modifier.verticalScroll(rememberScrollState())
        // weight(1f) gives the body whatever height the actions column leaves. When the body is
        // not docked, the scroll modifier is appended, so overflow scrolls inside that space
        // rather than pushing the actions bar off the sheet.
        Column(
            modifier =
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .then(modifier),
            verticalArrangement = Arrangement.spacedBy(if (docked) 12.dp else 20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Drag handle, shown only outside a sub panel.
            if (!inSubPanel()) {
                // A 38 by 4 dp pill. The 2 dp corner radius is half its height, so both ends are
                // fully round.
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .size(38.dp, 4.dp)
                            .background(colors.border, RoundedCornerShape(2.dp)),
                )
            }

            // The header gets the plain month value read from the state. The month changes only
            // through the callbacks.
            SharedCalendarHeader(colors, previewMonth.value, showPreviousMonth, showNextMonth)

            // The pager receives the selected set's current value rather than the MutableState, so
            // it cannot write to the selection directly. Any change goes back through
            // toggleUserDate.
            CalendarPreviewMonthPager(
                colors,
                previewMonth.value,
                today,
                prevHighlightMap,
                currHighlightMap,
                nextHighlightMap,
                eventColour,
                userSelectedDates.value,
                selectedDate,
                // Days can only be toggled in input mode.
                if (isInputMode) toggleUserDate else null,
                showPreviousMonth,
                showNextMonth,
                (
                    if (docked) {
                        // When docked, the pager takes the leftover height of the body column.
                        // When scrolling, it keeps its own height. The help topic attached after
                        // this also depends on the mode.
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    } else {
                        Modifier.fillMaxWidth()
                    }
                ).helpTopic(if (isInputMode) "screen.occurrences" else "repeat.preview"),
                docked,
            )

            // ── Legend ────────────────────────────────────────────────────────
            CalendarLegend(
                colors,
                if (isInputMode) "EDIT DATES" else "LEGEND",
                buildLegendEntries(colors, highlights, currHighlightMap, today, selectedDate),
                Modifier.helpTopic("occurrences.legend"),
                if (isInputMode) AnnotatedString("Tap a day to add it or take it off.") else null,
            )
        }

        // ── Actions ───────────────────────────────────────────────────────
        // Rendered below the body column so it stays fixed while the body
        // scrolls; painted with colors.bg so scrolled content never shows
        // through behind it.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(colors.bg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A 1 dp divider line separating the fixed actions from the body above.
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
            Box(
                modifier =
                    Modifier.fillMaxWidth().padding(
                        start = 0.dp, top = 12.dp, end = 0.dp, bottom = 18.dp,
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // The confirm lambda reads userSelectedDates.value only when tapped, so it always
                // passes on the latest selection.
                SharedCalendarActions(
                    colors,
                    onDismiss = onDismiss,
                    onConfirm = { confirmWithOverrides(onConfirmWithOverrides, highlights, onConfirm, userSelectedDates) },
                )
            }
        }
    }
}

/** Input mode hands the selected dates on as overrides; view mode only confirms. */
private fun confirmWithOverrides(
    onConfirmWithOverrides: ((List<DateOverride>) -> Unit)?,
    highlights: List<CalendarHighlight>,
    onConfirm: () -> Unit,
    userSelectedDates: MutableState<Set<LocalDate>>,
) {
    // The branch depends on whether onConfirmWithOverrides was supplied, not on isInputMode, and
    // only one of the two callbacks runs. buildOverrides turns the highlights and the chosen dates
    // into the list handed on.
    if (onConfirmWithOverrides != null) {
        onConfirmWithOverrides(buildOverrides(highlights, userSelectedDates.value))
    } else {
        onConfirm()
    }
}
