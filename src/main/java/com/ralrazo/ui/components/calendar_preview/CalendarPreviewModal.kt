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
            buildHighlightMap(highlights, highlightWindows.value) { it.prevRenderedCount }
        }
    val currHighlightMap: Map<CalendarHighlight, Set<LocalDate>> =
        remember(highlights, highlightWindows.value) {
            // This is the displayed month's set. The prev and next maps cover the neighbouring
            // months.
            buildHighlightMap(highlights, highlightWindows.value) { it.currentRenderedCount }
        }
    val nextHighlightMap: Map<CalendarHighlight, Set<LocalDate>> =
        remember(highlights, highlightWindows.value) {
            buildHighlightMap(highlights, highlightWindows.value) { it.nextRenderedCount }
        }

    // Recomputed only when the highlights or the palette change, not on every month change or
    // selection.
    val eventColour = remember(highlights, colors) { eventMarkColour(highlights, colors) }

    // Input mode is decided only by whether onConfirmWithOverrides is non-null. It picks both the
    // headline and the milestone key.
    AppBottomSheet(
        headlineTitle = if (isInputMode) "Add / Remove Dates Manually" else "View Occurrences",
        milestoneKey = if (isInputMode) "screen.occurrences" else "repeat.preview",
        onDismissRequest = onDismiss,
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
