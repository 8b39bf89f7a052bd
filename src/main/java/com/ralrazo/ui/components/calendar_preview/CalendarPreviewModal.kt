package com.ralrazo.ui.components.calendar_preview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralrazo.CalendarColors
import com.ralrazo.models.units.Month
import com.ralrazo.ui.sheets.AppBottomSheet
import kotlinx.datetime.LocalDate
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.ralrazo.darkSandColors
import com.ralrazo.lightSandColors
import com.ralrazo.localCalendarColors
import kotlinx.datetime.DayOfWeek
import org.jetbrains.compose.ui.tooling.preview.Preview

/** Hint text shown to the user about toggling days in the preview. */
const val TapHint = "Tap a day to add it or take it off."

/**
 * A calendar-preview modal with two primary use-cases, both rendered inside [DateSelectionSheet]:
 *
 * ### Input mode — date-entry screens (pass [onConfirmWithOverrides])
 * Full date-picker behaviour:
 * - **Tap a recurring date** to cancel that occurrence; a red **✕** marker appears on that day.
 * - **Tap the ✕** again to undo the cancellation.
 * - **Tap any other day** to manually add or remove a date — these are emitted as [OverrideType.INSERT]
 *   entries in the [DateOverride] list passed to [onConfirmWithOverrides].
 * - The destructive **toggle tile** (Delete this date / Undo) immediately below the calendar confirms
 *   removal of the selected day. The bottom button becomes a green **Close** button once that action
 *   is pending.
 * - A trailing **"Add More Dates"** card button below the **X Dates Selected** list label lets the user
 *   pick one more date at a time; each successive tap increments the counter.
 * - Confirm button: **"Save"**.
 *
 * ### View mode (pass [onConfirm] only, [onConfirmWithOverrides] = null)
 * Read-only recurrence preview:
 * - No toggle button shown.
 * - No manual add/remove.
 * - No "Add More Dates" link.
 * - Confirm button: **"I understand"**.
 *
 * The modal does **not** commit anything.
 * It emits:
 * - [onConfirm]              — view mode: user tapped "I understand". No override data.
 * - [onConfirmWithOverrides] — input mode: the list of [DateOverride] entries with cancel + add overrides.
 * - [onDismiss]              — user tapped the close icon or swiped the sheet away.
 *
 * @param selectedDate   Date that was tapped on the calendar (drives initial displayed month).
 *                       When null, today is used.
 * @param highlights     Repeat-config entries to preview.
 * @param onDismiss      Called when the user closes the sheet without confirming.
 * @param onConfirm              Called when the user accepts the recurrence preview (view mode).
 * @param onConfirmWithOverrides When non-null, switches the modal into INPUT MODE. Receives cancelled
 *                               occurrences as [OverrideType.CANCEL] and manually added dates as
 *                               [OverrideType.INSERT].
 */
@Composable
fun CalendarPreviewModal(
    colors: CalendarColors,
    highlights: List<CalendarHighlight> = emptyList(),
    selectedDate: LocalDate? = null,
    initialSelectedDates: Set<LocalDate> = emptySet(),
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onConfirmWithOverrides: ((dateChanges: List<DateOverride>) -> Unit)? = null,
) {
    val today = rememberCalendarToday()
    val anchorDate = selectedDate ?: today

    /** True when the caller wants date-entry controls (cancel occurrence + add date). */
    val isInputMode = onConfirmWithOverrides != null

    // Displayed month in the calendar.
    var previewMonth by remember(anchorDate) {
        // Month ordinals are zero-based, so adding 1 gives 1..12 (March has ordinal 2, giving 3).
        // Keying on anchorDate resets the shown month whenever the anchor changes.
        mutableStateOf(Month(anchorDate.month.ordinal + 1, anchorDate.year))
    }

    // ── Per-highlight date windows ───────────────────────────────────────────────────────────
    val highlightWindows = remember(highlights, anchorDate) {
        // Windows start from the anchor month, not previewMonth, so paging months keeps them. A
        // new highlights list or anchor rebuilds them and drops any window changes made in the
        // sheet.
        mutableStateOf(buildInitialWindows(highlights, Month(anchorDate.month.ordinal + 1, anchorDate.year)))
    }

    // ── User-selected dates ──────────────────────────────────────────────────────────────────
    val userSelectedDates = remember { mutableStateOf(initialSelectedDates) }

    // ── Derived highlight date sets ──────────────────────────────────────────────────────────
    val prevHighlightMap: Map<CalendarHighlight, Set<LocalDate>> =
        remember(highlights, highlightWindows.value) {
            // These three maps share the same keys and differ only in which rendered count they
            // read. Any window change recomputes all three.
            highlightWindows.value.mapValues { (_, window) -> window.previous }
        }
    val currHighlightMap: Map<CalendarHighlight, Set<LocalDate>> =
        remember(highlights, highlightWindows.value) {
            // This is the displayed month's set. The prev and next maps cover the neighbouring
            // months.
            highlightWindows.value.mapValues { (_, window) -> window.current }
        }
    val nextHighlightMap: Map<CalendarHighlight, Set<LocalDate>> =
        remember(highlights, highlightWindows.value) {
            highlightWindows.value.mapValues { (_, window) -> window.next }
        }

    // Recomputed only when the highlights or the palette change, not on every month change or
    // selection.
    val eventColour = remember(highlights, colors) { eventMarkColour(highlights, colors) }

    // Input mode is decided only by whether onConfirmWithOverrides is non-null. It picks both the
    // headline and the milestone key.
    AppBottomSheet(
        onDismiss = onDismiss,
        title = if (isInputMode) "Add / Remove Dates Manually" else "View Occurrences",
        helpTopic = if (isInputMode) "screen.occurrences" else "repeat.preview",
    ) {
        // Month, selected dates and windows are held here, and the sheet only reports changes
        // through callbacks. A callback that does not write back leaves the sheet showing the old
        // value.
        DateSelectionSheet(
            previewMonth = previewMonth,
            highlights = highlights,
            isInputMode = isInputMode,
            colors = colors,
            today = today,
            userSelectedDates = userSelectedDates.value,
            prevHighlightMap = prevHighlightMap,
            currHighlightMap = currHighlightMap,
            nextHighlightMap = nextHighlightMap,
            eventColour = eventColour,
            anchorDate = selectedDate ?: today,
            highlightWindows = highlightWindows.value,
            onPreviewMonthChanged = { previewMonth = it },
            onDatesChanged = { userSelectedDates.value = it },
            onWindowsChanged = { highlightWindows.value = it },
            onDismiss = onDismiss,
            onConfirmWithOverrides = onConfirmWithOverrides,
            onConfirm = onConfirm,
        )
    }
}

// Weekday header above a swipeable month grid; swiping moves to the previous or next month.
@Composable
internal fun CalendarPreviewMonthPager(
    colors:               CalendarColors,
    previewMonth:         Month,
    today:                LocalDate,
    prevHighlightMap:     Map<LocalDate, List<CalendarHighlight>>,
    currHighlightMap:     Map<LocalDate, List<CalendarHighlight>>,
    nextHighlightMap:     Map<LocalDate, List<CalendarHighlight>>,
    eventColour:          Color,
    userSelectedDates:    Set<LocalDate>,
    selectedDate:         LocalDate?,
    onDayTapped:          ((LocalDate) -> Unit)?,
    onPreviousMonth:      () -> Unit,
    onNextMonth:          () -> Unit,
    modifier:             Modifier = Modifier,
    fillHeight:           Boolean  = false,
) {
    Column(
        modifier            = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SharedCalendarWeekdayHeader(colors)

        // Only the grid takes the swipe gesture and, with fillHeight, the Column's leftover
        // height; the weekday header keeps its own size.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (fillHeight) Modifier.weight(1f) else Modifier)
                .calendarSwipeModifier(onPreviousMonth, onNextMonth),
        ) {
            CalendarPreviewMonthPagerContent(
                fillHeight = fillHeight,
                previewMonth = previewMonth,
                prevHighlightMap = prevHighlightMap,
                nextHighlightMap = nextHighlightMap,
                currHighlightMap = currHighlightMap,
                colors = colors,
                today = today,
                eventColour = eventColour,
                userSelectedDates = userSelectedDates,
                selectedDate = selectedDate,
                onDayTapped = onDayTapped,
            )
        }
    }
}

/** Mark colour: the first highlight's colour (or the accent when there is none) as a disc on the page background. */
private fun eventMarkColour(
    highlights: List<CalendarHighlight>,
    colors: CalendarColors,
): Color = (highlights.firstOrNull()?.color ?: colors.accent).asDiscOn(colors.bg)

// ── Legend ────────────────────────────────────────────────────────────────────

private fun overlapEntries(
    highlights: List<CalendarHighlight>,
    currHighlightMap: Map<LocalDate, List<CalendarHighlight>>,
    page: Color,
): List<LegendEntry> = buildList {
    // Each unordered pair is visited once, in the order the highlights are listed, so three
    // highlights give at most three pair entries.
    for (i in highlights.indices) {
        for (j in i + 1 until highlights.size) {
            val a = highlights[i]
            val b = highlights[j]
            // Overlap is judged only from the current month's map, so a pair that shares days only
            // in the neighbouring months gets no entry.
            val overlaps = currHighlightMap.values.any { list ->
                a in list && b in list
            }
            if (overlaps) {
                add(
                    LegendEntry(
                        label = "${a.label} & ${b.label}",
                        color = a.color.asDiscOn(page),
                        secondaryColor = b.color.asDiscOn(page),
                    )
                )
            }
        }
    }
}

internal fun buildLegendEntries(
    colors: CalendarColors,
    highlights: List<CalendarHighlight>,
    currHighlightMap: Map<LocalDate, List<CalendarHighlight>>,
    today: LocalDate,
    selectedDate: LocalDate?,
): List<LegendEntry> = buildList {
    val page = colors.bg
    // One plain entry per highlight comes first, then the overlap pairs.
    for (h in highlights) {
        add(LegendEntry(label = h.label, color = h.color.asDiscOn(page)))
    }

    // ── Overlap entries ──
    addAll(overlapEntries(highlights, currHighlightMap, page))

    // Worked out once and shared by whichever of the two closing entries is added.
    val eventMarkColour = eventMarkColour(highlights, colors)

    // A selected date replaces the Today entry; the two are never both listed.
    if (selectedDate != null) {
        add(
            LegendEntry(
                label = "This Occurrence",
                color = currHighlightMap[selectedDate]?.firstOrNull()?.color?.asDiscOn(page),
                markColour = eventMarkColour,
                text = selectedDate.day.toString(),
                isOccurrence = true,
            )
        )
    } else {
        add(
            LegendEntry(
                label = "Today",
                color = null,
                isToday = true,
                markColour = eventMarkColour,
                text = today.day.toString(),
            )
        )
    }
}

/**
 * Lays out the month as rows of seven cells, passing the same highlight, selection and tap state
 * to every row.
 */
@Composable
private fun PreviewCalendarGrid(
    colors: CalendarColors,
    month: Month,
    today: LocalDate,
    highlightMap: Map<LocalDate, List<CalendarHighlight>>,
    eventColour: Color,
    userSelectedDates: Set<LocalDate>,
    selectedDate: LocalDate? = null,
    onDayTapped: ((LocalDate) -> Unit)? = null,
    /** When true the grid fills the available height, sharing it equally between the week rows. */
    fillHeight: Boolean = false
) {
    val cells = buildCalendarGridCells(month)
    // The column only fills the height when asked, because the rows' equal weights need a bounded
    // height to share.
    val gridModifier = Modifier
        .fillMaxWidth()
        .then(if (fillHeight) Modifier.fillMaxHeight() else Modifier)
    Column(modifier = gridModifier) {
        // chunked(7) makes one row per week. If the cell count is not a multiple of seven, the
        // last row is shorter. With fillHeight, each row gets weight 1f, so five rows each take a
        // fifth of the height.
        cells.chunked(7).forEach { week ->
            CalendarWeekRow(
                colors  = colors,
                month   = month,
                week    = week,
                today   = today,
                highlightMap      = highlightMap,
                eventColour       = eventColour,
                userSelectedDates = userSelectedDates,
                selectedDate      = selectedDate,
                onDayTapped       = onDayTapped,
                modifier = if (fillHeight) Modifier.weight(1f) else Modifier,
                fillHeight = fillHeight
            )
        }
    }
}

@Composable
private fun CalendarWeekRow(
    colors: CalendarColors,
    month: Month,
    week: List<Int?>,
    today: LocalDate,
    highlightMap: Map<LocalDate, List<CalendarHighlight>>,
    eventColour: Color,
    userSelectedDates: Set<LocalDate>,
    selectedDate: LocalDate?,
    onDayTapped: ((LocalDate) -> Unit)?,
    modifier: Modifier = Modifier,
    fillHeight: Boolean = false
) {
    // The caller's modifier comes first, so a weight set by the grid is kept alongside the full
    // width.
    Row(modifier = modifier.fillMaxWidth()) {
        week.forEach { day ->
            CalendarWeekCell(
                colors            = colors,
                month             = month,
                day               = day,
                today             = today,
                highlightMap      = highlightMap,
                eventColour       = eventColour,
                userSelectedDates = userSelectedDates,
                selectedDate      = selectedDate,
                onDayTapped       = onDayTapped,
                fillHeight        = fillHeight
            )
        }
    }
}

// ─── CalendarWeekCell ─────────────────────────────────────────────────────────

/**
 * A single weekday column within one calendar row.
 * Handles null padding cells (days that fall outside the month) and multi-disc highlights.
 *
 * @param fillHeight When true the cell fills the full [RowScope] column height.
 */
@Composable
private fun RowScope.CalendarWeekCell(
    colors: CalendarColors,
    month: Month,
    day: Int?,
    today: LocalDate,
    highlightMap: Map<LocalDate, List<CalendarHighlight>>,
    eventColour: Color,
    userSelectedDates: Set<LocalDate>,
    selectedDate: LocalDate?,
    onDayTapped: ((LocalDate) -> Unit)?,
    fillHeight: Boolean = false
) {
    // weight(1f) gives every cell in the row an equal share of the width.
    Box(
        modifier = Modifier
            .weight(1f)
            .then(if (fillHeight) Modifier.fillMaxHeight() else Modifier),
        contentAlignment = Alignment.TopStart
    ) {
        // A null day still occupies its weighted slot, so the remaining days stay aligned under
        // their weekday columns.
        if (day != null) {
            // kotlinx-datetime throws if day is not a valid day of this month.
            val date = LocalDate(month.year, month.month, day)
            val isTapped = date in userSelectedDates
            // An empty highlight list counts as not highlighted, so tapping such a date adds it
            // rather than excluding it.
            val inHighlightMap = highlightMap[date]?.isNotEmpty() == true

            // A tap on a highlighted date excludes it; a tap on any other date adds it.
            val tapState = when {
                // An untapped date stays NONE even when highlighted; tapping is what turns a
                // highlight into an exclusion.
                !isTapped      -> DayTapState.NONE
                inHighlightMap -> DayTapState.EXCLUSION
                else           -> DayTapState.ADDITION
            }
            
            val matchingHighlights = highlightMap[date] ?: emptyList()
            val isToday    = date == today
            val isSelected = date == selectedDate

            val stableOnTap = onDayTapped?.let {
                // Keyed on the callback and date so the lambda keeps its identity across
                // recompositions, and PreviewDayCell gets a stable onTap until either changes.
                androidx.compose.runtime.remember(it, date) { { it(date) } }
            }

            PreviewDayCell(
                colors            = colors,
                day               = day,
                matchingHighlights = matchingHighlights,
                tapState          = tapState,
                isToday           = isToday,
                isSelected        = isSelected,
                eventColour       = eventColour,
                onTap             = stableOnTap,
                fillHeight        = fillHeight
            )
        }
    }
}

// ─── PreviewDayCell ───────────────────────────────────────────────────────────

/**
 * A single day cell inside the preview grid.
 * The first matching highlight colours the disc, the second one is shown as a pill.
 *
 * @param fillHeight When true the disc fills the whole slot; otherwise it is a square
 *                   as wide as the slot.
 */
@Composable
private fun PreviewDayCell(
    colors: CalendarColors,
    day: Int,
    matchingHighlights: List<CalendarHighlight>,
    tapState: DayTapState,
    isToday: Boolean,
    isSelected: Boolean,
    eventColour: Color,
    onTap: (() -> Unit)? = null,
    fillHeight: Boolean = false
) {
    val canvasBg = colors.bg
    val primaryDiscColor = if (tapState == DayTapState.ADDITION) {
        eventColour
    } else {
        // Null when no highlight matches, so the disc is drawn without a fill colour.
        matchingHighlights.getOrNull(0)?.let { it.color.asDiscOn(canvasBg) }
    }
    val numLabel = day.toString()
    // Pill only for un-tapped cells when a second highlight exists.
    val singlePill = if (tapState == DayTapState.NONE) {
        // Only the second highlight becomes a pill; a third or later one is never shown.
        matchingHighlights.getOrNull(1)?.let { it.color.asDiscOn(canvasBg) }
    } else {
        null
    }

    // Derive the tap state for DayDisc from the highlight-aware DayTapState.
    val discTapState = when (tapState) {
        DayTapState.ADDITION  -> DayEdit.Added
        DayTapState.EXCLUSION -> DayEdit.Removed
        DayTapState.NONE      -> DayEdit.None
    }

    // Without fillHeight the disc is a square as wide as the column slot.
    DayDisc(
        text          = numLabel,
        colors        = colors,
        fill          = primaryDiscColor,
        markColour    = eventColour,
        modifier      = if (fillHeight) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(1f),
        secondFill    = singlePill,
        isToday       = isToday,
        isOccurrence  = isSelected,
        edit          = discTapState,
        onTap         = onTap,
    )
}

// ─── Helpers ──────────────────────────────────────────────────────────────────

/**
 * Resolves each [CalendarHighlight] for the previous, current and next month
 * into a [HighlightWindow].
 */
private fun buildInitialWindows(
    highlights: List<CalendarHighlight>,
    currentMonth: Month
): Map<CalendarHighlight, HighlightWindow> {
    val prev = currentMonth.previous()
    val next = currentMonth.next()
    // Highlights that are equal as keys collapse into one entry, and the last one wins.
    return highlights.associateWith { h ->
        HighlightWindow(
            previous = h.resolver(prev),
            current = h.resolver(currentMonth),
            next = h.resolver(next),
        )
    }
}

/**
 * Inverts highlight windows into a per-date list. Each list keeps the order of highlights, so
 * overlapping dates list them in input order. Highlights with no window are skipped, and only
 * dates that some highlight covers become keys.
 */
private fun buildHighlightMap(
    highlights: List<CalendarHighlight>,
    windows: Map<CalendarHighlight, HighlightWindow>,
    slot: (HighlightWindow) -> Set<LocalDate>,
): Map<LocalDate, List<CalendarHighlight>> {
    val map = mutableMapOf<LocalDate, MutableList<CalendarHighlight>>()
    highlights.forEach { highlight ->
        windows[highlight]?.let(slot)?.forEach { date ->
            map.getOrPut(date) { mutableListOf() }.add(highlight)
        }
    }
    return map
}

/**
 * Builds [DateOverride]s recording whether each user-selected date matches
 * the rule of any of the given highlights.
 */
internal fun buildOverrides(
    highlights: List<CalendarHighlight>,
    userSelectedDates: Set<LocalDate>,
): List<DateOverride> {
    // An empty selection gives an empty list. The resolver runs once per highlight for each date,
    // until one matches.
    return userSelectedDates.map { date ->
        val matchesRule = highlights.any { date in it.resolver(Month(date.month.ordinal + 1, date.year)) }
        DateOverride(date, matchesRule)
    }
}

/** Highlight that marks every date falling on one of the given weekday ordinals. */
private fun weekdayHighlight(label: String, color: Color, vararg days: Int) =
    CalendarHighlight(
        label = label,
        color = color,
        resolver = { month -> matchingWeekdayDays(days, month) },
    )

// ── Previews ──────────────────────────────────────────────────────────────────

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun CalendarPreviewModal_LightPreview() {
    CalendarPreviewModal(
        colors = lightSandColors,
        highlights = listOf(
            weekdayHighlight("Matches rule", lightSandColors.accent, 0, 2, 4),
        ),
        onDismiss = {},
        onConfirm = {},
    )
}

@Preview(showBackground = true, backgroundColor = 0xFF1C1208)
@Composable
fun CalendarPreviewModal_DarkPreview() {
    CalendarPreviewModal(
        colors = darkSandColors,
        highlights = listOf(
            weekdayHighlight("Matches rule", darkSandColors.accent, 0, 2, 4),
        ),
        onDismiss = {},
        onConfirm = {},
    )
}

/** Input-mode preview rendered with the given colors provided as the local calendar colors. */
@Composable
private fun InputModePreview(colors: CalendarColors) {
    // Provides the same colors as the parameter, so children that read localCalendarColors render
    // with them too.
    CompositionLocalProvider(localCalendarColors provides colors) {
        CalendarPreviewModal(
            colors = colors,
            highlights = emptyList(),
            selectedDate = LocalDate(2026, 5, 14),
            onDismiss = {},
            onConfirm = {},
            onConfirmWithOverrides = {},
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun CalendarPreviewModal_InputModePreview() {
    InputModePreview(lightSandColors)
}

@Preview(showBackground = true, backgroundColor = 0xFF1C1208)
@Composable
fun CalendarPreviewModal_InputModeDarkPreview() {
    InputModePreview(darkSandColors)
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun CalendarPreviewModal_OverlapPreview() {
    // Column 0 is in both highlights, so those dates carry two entries and show the overlap.
    CalendarPreviewModal(
        colors = lightSandColors,
        highlights = listOf(
            weekdayHighlight("Work days", lightSandColors.accent, 0, 1, 2, 3, 4),
            weekdayHighlight("Bank Holidays", Color(0xFF3F7F3A), 0),
        ),
        selectedDate = LocalDate(2026, 11, 13), // Friday
        onDismiss = {},
        onConfirm = {},
    )
}

// ── Selectors for the three months held by a HighlightWindow ─────────────────
private fun previousOf(it: HighlightWindow) =
    it.previous
private fun currentOf(it: HighlightWindow) =
    it.current
private fun nextOf(it: HighlightWindow) =
    it.next

/** Dispatches Confirm to whichever lambda the caller provided.
 *  [onConfirmWithOverrides] takes priority; falls back to [onConfirm]. */
private fun confirmAction(
    onConfirmWithOverrides: ((List<DateOverride>) -> Unit)?,
    highlights: List<CalendarHighlight>,
    onConfirm: () -> Unit,
    userSelectedDates: MutableState<kotlin.collections.Set<LocalDate>>
) {
    // When both lambdas are given, onConfirm is never called.
    if (onConfirmWithOverrides != null) {
        onConfirmWithOverrides(buildOverrides(highlights, selectedDatesOf(userSelectedDates)))
    } else {
        onConfirm()
    }
}

// ── State accessors ──────────────────────────────────────────────────────────
private fun previewMonthOf(previewMonth: MutableState<Month>): Month =
    previewMonth.value

private fun setPreviewMonth(previewMonth: MutableState<Month>, month: Month) {
    previewMonth.value = month
}

private fun highlightWindowsOf(
    highlightWindows: MutableState<Map<CalendarHighlight, HighlightWindow>>
): Map<CalendarHighlight, HighlightWindow> =
    highlightWindows.value

private fun setHighlightWindows(
    highlightWindows: MutableState<Map<CalendarHighlight, HighlightWindow>>,
    map: Map<CalendarHighlight, HighlightWindow>
) {
    highlightWindows.value = map
}

private fun selectedDatesOf(userSelectedDates: MutableState<kotlin.collections.Set<LocalDate>>): kotlin.collections.Set<LocalDate> =
    userSelectedDates.value

private fun setSelectedDates(
    userSelectedDates: MutableState<kotlin.collections.Set<LocalDate>>,
    set: kotlin.collections.Set<LocalDate>
) {
    userSelectedDates.value = set
}

// ── Navigate to previous month ────────────────────────────────────────────
// Shifts every window back by one month: the old previous becomes current,
// the old current becomes next, and only the new previous month is resolved.
internal fun showPreviousMonth(
    highlights: List<CalendarHighlight>,
    previewMonth: MutableState<Month>,
    highlightWindows: MutableState<Map<CalendarHighlight, HighlightWindow>>
) {
    // The window spans the months before and after the preview month, so after stepping back the
    // new previous month is two before the current preview: preview March resolves January, and
    // February becomes the preview.
    val newPrev = previewMonthOf(previewMonth).previous().previous()
    val state = highlightWindows
    // Windows for highlights no longer in the list are dropped.
    val result = highlights.associateWith { hl ->
        val old = highlightWindowsOf(highlightWindows)[hl] ?: HighlightWindow()
        old.copy(previous = hl.resolver(newPrev), current = old.previous, next = old.current)
    }
    setHighlightWindows(state, result)
    // The preview month must change only after newPrev is computed; moving this first would
    // resolve three months back.
    setPreviewMonth(previewMonth, previewMonthOf(previewMonth).previous())
}

// ── Navigate to next month ────────────────────────────────────────────────
// Shifts every window forward by one month: the old current becomes previous,
// the old next becomes current, and only the new next month is resolved.
internal fun showNextMonth(
    highlights: List<CalendarHighlight>,
    previewMonth: MutableState<Month>,
    highlightWindows: MutableState<Map<CalendarHighlight, HighlightWindow>>
) {
    // Mirror of showPreviousMonth: preview March resolves May, and April becomes the preview.
    val newNext = previewMonthOf(previewMonth).next().next()
    val state = highlightWindows
    val result = highlights.associateWith { hl ->
        val old = highlightWindowsOf(highlightWindows)[hl] ?: HighlightWindow()
        old.copy(previous = old.current, current = old.next, next = hl.resolver(newNext))
    }
    setHighlightWindows(state, result)
    setPreviewMonth(previewMonth, previewMonthOf(previewMonth).next())
}

// ── Toggle a single date (MULTI mode) ────────────────────────────────────
internal fun onDayTapped(userSelectedDates: MutableState<kotlin.collections.Set<LocalDate>>, date: LocalDate) {
    // A new set is always assigned rather than mutated in place, so the state sees a changed
    // value.
    setSelectedDates(userSelectedDates, if (date in selectedDatesOf(userSelectedDates)) selectedDatesOf(userSelectedDates) - date else selectedDatesOf(userSelectedDates) + date)
}

@Composable
private fun BoxWithConstraintsScope.CalendarPreviewMonthPagerContent(
    fillHeight: Boolean,
    previewMonth: Month,
    prevHighlightMap: Map<LocalDate, List<CalendarHighlight>>,
    nextHighlightMap: Map<LocalDate, List<CalendarHighlight>>,
    currHighlightMap: Map<LocalDate, List<CalendarHighlight>>,
    colors: CalendarColors,
    today: LocalDate,
    eventColour: Color,
    userSelectedDates: Set<LocalDate>,
    selectedDate: LocalDate?,
    onDayTapped: ((LocalDate) -> Unit)?,
) {
    // Fill the available space when fillHeight is set; otherwise size the grid
    // to six rows of cells that are one seventh of the width tall.
    val pagerModifier = when {
        fillHeight -> Modifier.fillMaxSize()
        else -> {
            val cellHeight = maxWidth / 7
            Modifier.height(cellHeight * 6)
        }
    }

    // A later month slides in from the right and pushes the old one left. An earlier or equal
    // month slides the opposite way.
    AnimatedContent(
        targetState = previewMonth,
        modifier = pagerModifier,
        transitionSpec = { if (targetState > initialState) slideInHorizontally { it } togetherWith slideOutHorizontally { -it } else slideInHorizontally { -it } togetherWith slideOutHorizontally { it } },
        label = "calendar_preview_month",
    ) { targetMonth ->
        val targetHighlightMap = when (targetMonth) {
            // The content lambda also runs for the outgoing month during a slide, so pick the map
            // by how targetMonth relates to previewMonth. After a step forward, the outgoing month
            // is previewMonth.previous() and uses prevHighlightMap. A jump of more than one month
            // falls back to currHighlightMap.
            previewMonth.previous() -> prevHighlightMap
            previewMonth.next() -> nextHighlightMap
            else -> currHighlightMap
        }

        PreviewCalendarGrid(
            colors = colors,
            month = targetMonth,
            today = today,
            highlightMap = targetHighlightMap,
            eventColour = eventColour,
            userSelectedDates = userSelectedDates,
            selectedDate = selectedDate,
            onDayTapped = onDayTapped,
            fillHeight = fillHeight,
        )
    }
}

/**
 * Ordinals are DayOfWeek.ordinal values, with MONDAY as 0. For example, ordinals 0, 2 and 4 give
 * every Monday, Wednesday and Friday of the month. Empty ordinals give an empty set.
 */
private fun matchingWeekdayDays(ordinals: IntArray, month: Month): Set<LocalDate> {
    val lastDay = month.lastDay()
    return (1..lastDay.day).map { LocalDate(month.year, month.month, it) }
        .filter { date -> date.dayOfWeek.ordinal in ordinals }
        .toSet()
}

// ── Preview: Input mode ──────────────────────────────────────────────────────

@Composable
private fun InputModePreviewContent(colors: CalendarColors) {
    // remember keeps the same lambda instances across recompositions, so the modal does not see
    // new callbacks on each pass.
    val onDismiss = remember { { } }
    val onConfirm = remember { { } }
    val onConfirmWithOverrides = remember { { _: List<DateOverride> -> } }
    CalendarPreviewModal(
        colors = colors,
        highlights = listOf(
            weekdayHighlight("Matches rule", colors.accent,
                DayOfWeek.MONDAY.ordinal,
                DayOfWeek.WEDNESDAY.ordinal,
                DayOfWeek.FRIDAY.ordinal,
            ),
        ),
        selectedDate = LocalDate(2026, 11, 13),
        initialSelectedDates = setOf(
            LocalDate(2026, 11, 17),
            LocalDate(2026, 11, 20),
        ),
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        onConfirmWithOverrides = onConfirmWithOverrides,
    )
}
