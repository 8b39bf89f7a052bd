package com.ralrazo.ui.components.calendar_preview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.ralrazo.CalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.dsl.addExclusion
import com.ralrazo.dsl.addInclusion
import com.ralrazo.dsl.hasLiteralInclusion
import com.ralrazo.dsl.removeLiteral
import com.ralrazo.models.EventSeries
import com.ralrazo.models.listsAsAPeerVariant
import com.ralrazo.models.units.Month
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.sheets.AppBottomSheet
import kotlinx.datetime.LocalDate
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.darkSandColors
import com.ralrazo.help.helpTopic
import com.ralrazo.lightSandColors
import com.ralrazo.localBodyFontFamily
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.sheetHeightFraction
import kotlinx.datetime.isoDayNumber
import org.jetbrains.compose.ui.tooling.preview.Preview

private val PreviewTaps = listOf(
    LocalDate(2026, 11, 17),
    LocalDate(2026, 11, 20)
)

// The "View & Edit Occurrences" modal: shows the anchor event and its peer variants and,
// on confirm, hands back the updated DSL rule of each schedule.
@Composable
fun AddRemoveEventsModal(
    colors: CalendarColors,
    baseEvent: EventSeries,
    occurrence: LocalDate,
    resolveRuleForMonth: (seriesId: String, date: LocalDate, month: Month) -> Set<LocalDate>,
    onDismiss: () -> Unit,
    onConfirm: (Map<String, String>) -> Unit,
) {
    val schedules = rememberSchedules(baseEvent, colors)
    val today = rememberCalendarToday()

    // One state holder per anchor event, kept across recompositions.
    val state = remember(baseEvent.id) {
        // Keyed on the anchor id alone, so while that id is unchanged, new schedules, occurrence
        // or resolver values keep the first state and its edits.
        AddRemoveEventsModalState(schedules, occurrence, resolveRuleForMonth)
    }
    // The rules are computed when confirm runs, not at composition, so they include every toggle
    // made before the tap.
    val confirm = remember(onConfirm, state) { { onConfirm(state.computeUpdatedRules()) } }

    AddRemoveEventsModalDialog(colors, schedules, today, occurrence, state, onDismiss, confirm)
}

@Composable
internal fun rememberSchedules(baseEvent: EventSeries, colors: CalendarColors): List<ScheduleInfo> {
    val theme = LocalCalendarThemeMode.current
    // The list is rebuilt only when the anchor id, the number of variants or the page colour
    // changes. Edits to a variant that keep the count the same reuse the old entries.
    return remember(baseEvent.id, baseEvent.variantEvents.size, colors.bg) {
        buildList {
            // The anchor event is always first, ahead of its peers.
            add(scheduleInfoFor(baseEvent, theme, colors.bg))
            // Peers are ordered by start date, with the id breaking ties, so equal dates still
            // give a fixed order.
            baseEvent.variantEvents
                .filter { it.relation.listsAsAPeerVariant }
                .sortedWith(compareBy({ it.startDate }, { it.id }))
                .forEach { add(scheduleInfoFor(it, theme, colors.bg)) }
        }
    }
}

/**
 * The colour is picked for the current theme, then fitted as a disc against the page colour.
 */
private fun scheduleInfoFor(
    event: EventSeries,
    theme: ThemeColourTransformer.Theme,
    page: Color,
): ScheduleInfo = ScheduleInfo(
    id = event.id,
    title = event.title,
    startDate = event.startDate,
    color = asComposeColor(event.eventColour.colourForTheme(theme)).asDiscOn(page),
    event = event,
)

/**
 * Folds one manual override made in a schedule's toggles into its DSL rule. Pure (no Compose):
 * the baseline owner of a date is found by [baselineOwnerOf].
 */
internal fun foldOverrideIntoRule(
    rule: String,
    schedule: ScheduleInfo,
    date: LocalDate,
    targetId: String?,
    baselineOwnerOf: (LocalDate) -> String?,
): String = when {
    // The date is assigned to this schedule -> include it in this rule.
    targetId == schedule.id -> addInclusion(rule, date)
    // The date belonged to this schedule in the baseline but is assigned elsewhere -> drop it here.
    baselineOwnerOf(date) == schedule.id ->
        if (hasLiteralInclusion(schedule.event.dslRule, date)) removeLiteral(rule, date)
        else addExclusion(rule, date)
    // The date neither goes to nor came from this schedule -> leave the rule alone.
    else -> rule
}

/**
 * Weekday header above a swipeable month grid in which the user can add or remove event dates.
 */
@Composable
private fun EditableCalendarPager(
    colors: CalendarColors,
    schedules: List<ScheduleInfo>,
    previewMonth: Month,
    today: LocalDate,
    occurrence: LocalDate,
    ownershipMapForMonth: (Month, List<ScheduleInfo>) -> Map<LocalDate, String>,
    tapStateOf: (LocalDate) -> EditTap,
    onDayTapped: (LocalDate) -> Unit,
    onPreviousMonth: () -> Unit,
    onNextMonth: () -> Unit,
    modifier: Modifier = Modifier,
    // fillHeight gives the pager the remaining height of the column.
    fillHeight: Boolean = false,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The header sits outside the swipe area, so only swipes on the grid change the month.
        SharedCalendarWeekdayHeader(colors)
        // calendarSwipeModifier wires up horizontal month navigation for the editable grid.
        // When fillHeight is true, weight(1f) lets the pager take the height the column leaves.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (fillHeight) Modifier.weight(1f) else Modifier)
                .calendarSwipeModifier(onPreviousMonth, onNextMonth),
        ) {
            // Only dates on or after today accept taps; earlier dates still show their dots.
            editableCalendarPagerContent(
                fillHeight = fillHeight,
                previewMonth = previewMonth,
                ownershipMapForMonth = ownershipMapForMonth,
                schedules = schedules,
                colors = colors,
                today = today,
                occurrence = occurrence,
                tapStateOf = tapStateOf,
                onDayTapped = { date -> if (date >= today) onDayTapped(date) },
            )
        }
    }
}

// Lays the month out as rows of seven editable day cells.
@Composable
private fun EditableCalendarGrid(
    colors: CalendarColors,
    schedules: List<ScheduleInfo>,
    month: Month,
    today: LocalDate,
    occurrence: LocalDate,
    ownershipMap: Map<LocalDate, String>,
    tapStateOf: (LocalDate) -> EditTap,
    onDayTapped: (LocalDate) -> Unit,
    fillHeight: Boolean = false
) {
    val cells = buildCalendarGridCells(month)
    // Rebuilt only when the schedules list changes, so recomposition doesn't redo the id lookup
    // for every cell.
    val scheduleById = remember(schedules) {
        schedules.associateBy { it.id }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (fillHeight) Modifier.fillMaxHeight() else Modifier)
    ) {
        // A final chunk with fewer than seven cells makes a shorter row. With fillHeight, each
        // row's weight(1f) splits the column height evenly between weeks.
        cells.chunked(7).forEach { week ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (fillHeight) Modifier.weight(1f) else Modifier)
            ) {
                // schedules must not be empty: first() throws NoSuchElementException for every
                // cell otherwise.
                week.forEach { day ->
                    EditableWeekCell(
                        colors,
                        month,
                        day,
                        today,
                        occurrence,
                        schedules.first(),
                        scheduleById,
                        ownershipMap,
                        tapStateOf,
                        onDayTapped,
                        fillHeight
                    )
                }
            }
        }
    }
}

/**
 * One editable day cell in a week row: an empty Box slot for null days, a
 * `DayDisc` for real days with the edit-tap state applied.
 */
@Composable
private fun RowScope.EditableWeekCell(
    colors: CalendarColors,
    month: Month,
    day: Int?,
    today: LocalDate,
    occurrence: LocalDate,
    baseSchedule: ScheduleInfo,
    scheduleById: Map<String, ScheduleInfo>,
    ownershipMap: Map<LocalDate, String?>,
    tapStateOf: (LocalDate) -> EditTap,
    onDayTapped: (LocalDate) -> Unit,
    fillHeight: Boolean = false,
) {
    // Each cell takes an equal share of the row width.
    Box(
        modifier = Modifier.weight(1f).then(if (fillHeight) Modifier.fillMaxHeight() else Modifier),
        contentAlignment = Alignment.TopStart,
    ) {
        // Null days still occupy their weighted slot, so the other cells in the row keep their
        // columns.
        if (day == null) return@Box
        val date = LocalDate(month.year, month.month, day)
        val isOccurrence = date == occurrence
        val isToday = date == today
        // Null when the day has no entry, maps to null, or names an id missing from scheduleById.
        // The cell then gets no natural color.
        val owningSchedule = ownershipMap[date]?.let { scheduleById[it] }
        val tap = tapStateOf(date)
        // Keyed on the callback and the date so the same lambda is kept across recompositions and
        // a new one is built only when either changes.
        val onTap = remember(onDayTapped, date) { { onDayTapped(date) } }
        EditableDayCell(
            colors = colors,
            day = day,
            isOccurrence = isOccurrence,
            isToday = isToday,
            owningSchedule = owningSchedule,
            baseSchedule = baseSchedule,
            tap = tap,
            onTap = onTap,
            fillHeight = fillHeight,
        )
    }
}

/**
 * One day's draw logic. Maps tap state to `DayEdit`:
 *   - EditTap.Removed → DayEdit.Removed, drawn in the schedule it was removed from
 *   - EditTap.Added   → DayEdit.Added, drawn in the schedule it was added to
 *   - EditTap.None    → DayEdit.None, drawn in the owning schedule or the base schedule
 */
@Composable
private fun EditableDayCell(
    colors: CalendarColors,
    day: Int,
    isOccurrence: Boolean,
    isToday: Boolean,
    owningSchedule: ScheduleInfo?,
    baseSchedule: ScheduleInfo,
    tap: EditTap,
    onTap: () -> Unit,
    fillHeight: Boolean = false,
) {
    // Resolve the displayed schedule and the `DayEdit` marker to show.
    val (displayType, editState) = when (tap) {
        is EditTap.Removed -> tap.from to DayEdit.Removed
        is EditTap.Added -> tap.to to DayEdit.Added
        // An untouched day with no owner is drawn in the base schedule's color.
        EditTap.None -> (owningSchedule ?: baseSchedule) to DayEdit.None
    }
    // Natural color comes from the schedule that currently owns the day, if any.
    val natural = owningSchedule?.color

    // With fillHeight the disc fills the cell; otherwise it is a square as wide as the cell.
    DayDisc(
        text = day.toString(),
        colors = colors,
        fill = natural,
        markColour = displayType.color,
        modifier = if (fillHeight) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(1f),
        isOccurrence = isOccurrence,
        isToday = isToday,
        edit = editState,
        onTap = onTap,
    )
}

@Composable
private fun EditingPanel(
    colors: CalendarColors,
    schedules: List<ScheduleInfo>,
    activeTargetId: String,
    occurrence: LocalDate,
    occurrenceOwner: ScheduleInfo?,
    pendingChanges: Pair<Int, Int>,
    onSelectTarget: (String) -> Unit,
    onUndoAll: () -> Unit,
) {
    // The first value is the added count and the second is the taken-off count, matching
    // pendingChangeSummary's order.
    val (added, takenOff) = pendingChanges
    // Throws NoSuchElementException unless activeTargetId matches a schedule id, so callers must
    // keep it pointing at one of the given schedules.
    val active = schedules.first { it.id == activeTargetId }
    // The tap hint only names the edit target when there is more than one schedule.
    val hasVariants = schedules.size > 1

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .helpTopic("occurrences.legend", conditions = variantConditions(schedules))
            .background(colors.surface2, RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        LegendHeading(colors, "EDIT DATES")
        LegendHint(colors, tapHint(activeName = if (hasVariants) active.title else null))

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            editingPanelContent(
                schedules = schedules,
                colors = colors,
                occurrenceOwner = occurrenceOwner,
                occurrence = occurrence,
                activeTargetId = activeTargetId,
                hasVariants = hasVariants,
                onSelectTarget = onSelectTarget,
            )
        }

        // A summary row with an undo action appears only while changes are queued.
        pendingChangeSummary(added, takenOff)?.let { summary ->
            PendingChangeRow(
                colors = colors,
                summary = summary,
                onUndoAll = onUndoAll,
            )
        }
    }
}

/**
 * A null name gives the generic hint. Otherwise the active schedule's name is set in bold so it
 * stands out from the surrounding text.
 */
fun tapHint(activeName: String?): AnnotatedString = buildAnnotatedString {
    if (activeName == null) {
        append("Tap a day to add it or take it off.")
    } else {
        append("Taps go to ")
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
            append(activeName)
        }
        append(". Tap a name to switch.")
    }
}

/**
 * Counts of zero or below are left out, and null means nothing is queued. For example, (2, 1)
 * gives "2 added, 1 taken off. Not saved yet." and (0, 3) gives "3 taken off. Not saved yet."
 */
fun pendingChangeSummary(added: Int, takenOff: Int): String? {
    val parts = listOfNotNull(
        "$added added".takeIf { added > 0 },
        "$takenOff taken off".takeIf { takenOff > 0 },
    )
    if (parts.isEmpty()) return null
    return parts.joinToString(", ") + ". Not saved yet."
}

// A divider above a row with the pending-change summary and an "Undo All" action.
@Composable
private fun PendingChangeRow(colors: CalendarColors, summary: String, onUndoAll: () -> Unit) {
    val bodyFont = localBodyFontFamily.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weight makes the summary fill the leftover width, keeping "Undo All" at the
            // trailing edge.
            Text(
                summary,
                modifier = Modifier.weight(1f),
                color = colors.muted,
                fontSize = 13.sp,
                fontFamily = bodyFont,
            )
            // Clip comes before clickable so the press ripple keeps the rounded corners, and
            // padding comes after so the tappable area includes the padding.
            Text(
                "Undo All",
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(role = Role.Button, onClick = onUndoAll)
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                color = colors.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont,
            )
        }
    }
}

/**
 * Only two or more schedules count as variants, so zero or one yields an empty set; three
 * schedules give the single entry "the event has variants".
 */
private fun variantConditions(schedules: List<ScheduleInfo>): Set<String> =
    if (schedules.size > 1) setOf("the event has variants") else emptySet()

@Composable
private fun ScheduleLegendEntry(
    colors: CalendarColors,
    schedule: ScheduleInfo,
    isActive: Boolean,
    selectable: Boolean,
    onClick: () -> Unit
) {
    // The clip comes before the click modifier, so the press indication stays inside the rounded
    // corners. Entries that are not selectable get no click handling at all.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .then(
                if (selectable) Modifier.clickable(onClick = onClick)
                else Modifier
            )
    ) {
        // An entry is only ever shown as filtered while it is selectable, whatever its active
        // state.
        LegendEntryItem(
            colors = colors,
            entry = LegendEntry(label = schedule.title, color = schedule.color),
            bold = isActive && selectable
        )
    }
}

/**
 * Builds a per-date ownership map from raw per-schedule resolved dates.
 *
 * Ownership follows [dayOwners]: the first schedule in [schedules] is only a
 * fallback, the remaining schedules are tried in list order and the earliest
 * one claiming a date owns it.
 *
 * Dates claimed by no schedule are simply absent from the returned map.
 */
internal fun buildOwnershipMap(
    schedules: List<ScheduleInfo>,
    datesBySchedule: Map<String, Set<LocalDate>>
): Map<LocalDate, String> {
    // The order of the schedules decides priority here. Reordering the list changes which schedule
    // owns shared dates.
    val orderedIds = schedules.map { it.id }
    return dayOwners(orderedIds, datesBySchedule)
}

/**
 * Resolves day ownership for a set of schedules.
 *
 * The schedules after the first in [scheduleIds] are tried in order, and the
 * earliest one claiming a date owns it. The first schedule comes last and only
 * owns the dates none of the others cover.
 */
fun dayOwners(
    scheduleIds: List<String>,
    datesBySchedule: Map<String, Set<LocalDate>>
): Map<LocalDate, String> {
    val result = mutableMapOf<LocalDate, String>()
    // Move the primary schedule to the end; the first schedule to claim a date keeps it,
    // so the primary only fills in dates left over by the others.
    val orderedIds = scheduleIds.drop(1) + scheduleIds.take(1)
    for (scheduleId in orderedIds) {
        // A schedule id with no entry in the map claims no dates, and an empty id list gives an
        // empty map.
        val dates = datesBySchedule[scheduleId] ?: emptySet()
        for (date in dates) {
            // The first claimer keeps a date, so an id repeated in the list can never win anything
            // new. With ids [A, B, C], the order tried is B, C, A. If B and C both resolve Jan 5,
            // B owns it, and A gets only dates neither covers.
            if (date !in result) result[date] = scheduleId
        }
    }
    return result
}


// ─── Previews ──────────────────────────────────────────────────────────────

internal fun previewBaseEvent(withVariant: Boolean = true): com.ralrazo.models.EventSeries {
    val team1Tag = com.ralrazo.models.EventTag.fixed("work", "Work", com.ralrazo.ui.colours.Colour(59, 130, 246))
    val team2Tag = com.ralrazo.models.EventTag.fixed("health", "Health", com.ralrazo.ui.colours.Colour(34, 197, 94))
    // 2026-01-01 is a Thursday
    val thursdayStartDate = kotlinx.datetime.LocalDate(2026, 1, 1)

    // Variant: Thursdays at 09:30
    val variantTriggerStart = com.ralrazo.models.DateTimeAnchor.floating(thursdayStartDate, kotlinx.datetime.LocalTime(9, 30))
    val variantTriggerEnd = com.ralrazo.models.DateTimeAnchor.floating(thursdayStartDate, kotlinx.datetime.LocalTime(9, 30))
    val variant = com.ralrazo.models.EventSeries(
        id = "standup-extended",
        title = "Extended Standup",
        startAnchor = variantTriggerStart,
        endAnchor = variantTriggerEnd,
        tags = listOf(team2Tag),
        startDate = thursdayStartDate,
        dslRule = "Thu",
        eventColour = previewColour(com.ralrazo.ui.colours.Colour(34, 140, 70)),
    )

    // Base: Mon/Wed/Fri at 09:00
    val baseStartDate = kotlinx.datetime.LocalDate(2026, 1, 1)
    val triggerStart = com.ralrazo.models.DateTimeAnchor.floating(baseStartDate, kotlinx.datetime.LocalTime(9, 0))
    val triggerEnd = com.ralrazo.models.DateTimeAnchor.floating(baseStartDate, kotlinx.datetime.LocalTime(9, 0))
    // The variant is attached only when withVariant is true.
    return com.ralrazo.models.EventSeries(
        id = "standup-base",
        title = "Team Standup",
        startAnchor = triggerStart,
        endAnchor = triggerEnd,
        tags = listOf(team1Tag),
        startDate = baseStartDate,
        dslRule = "Mon,Wed,Fri",
        eventColour = previewColour(com.ralrazo.ui.colours.Colour(59, 110, 200)),
    ).apply { if (withVariant) this.addVariantEvent(variant) }
}

private fun previewColour(colour: com.ralrazo.ui.colours.Colour) =
    com.ralrazo.ui.colours.ColourLightDark(colour, com.ralrazo.ui.colours.ThemeColourTransformer.Theme.LIGHT)

/**
 * Preview-friendly rule resolver. Any rule containing "Mon" resolves to Mon/Wed/Fri;
 * any other rule ("Thu", etc.) resolves to Thursdays. [startDate] is not used.
 */
internal fun previewResolveRuleForMonth(
    rule: String,
    startDate: LocalDate,
    month: Month
): Set<LocalDate> {
    val targetDays = if (rule.contains("Mon"))
        setOf(1, 3, 5) // Mon, Wed, Fri
    else
        setOf(4)       // Thursday
    // This is the month's length, for example 28 or 29 for February.
    val daysInMonth = month.lastDay().day
    return (1..daysInMonth)
        .map { day -> kotlinx.datetime.LocalDate(month.year, month.month, day) }
        .filter { date -> date.dayOfWeek.isoDayNumber in targetDays }
        .toSet()
}

// Shows the modal under the given theme and colours for the previews below.
@Composable
private fun OccurrencesPreview(
    colors: CalendarColors,
    theme: ThemeColourTransformer.Theme,
    withVariant: Boolean,
    taps: List<LocalDate> = emptyList(),
) {
    // The modal picks up theme mode and colours from these composition locals rather than from its
    // parameters, so each preview's palette must be provided here.
    CompositionLocalProvider(
        LocalCalendarThemeMode provides theme,
        LocalCalendarColors provides colors,
    ) {
        // Keyed on taps, so a different list passed in starts a fresh state instead of keeping the
        // earlier one across recompositions.
        val tapsState = remember(taps) { mutableStateOf(taps) }
        // A fixed sample event renders the same grid every time.
        OccurrencesPreviewState(withVariant, colors, tapsState.value)
    }
}

/**
 * Light previews use this background; dark ones use the other value.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun AddRemoveEventsModal_LightPreview() =
    OccurrencesPreview(lightSandColors, ThemeColourTransformer.Theme.LIGHT, withVariant = false)

@Preview(showBackground = true, backgroundColor = 0xFF1C1208)
@Composable
fun AddRemoveEventsModal_DarkPreview() =
    OccurrencesPreview(darkSandColors, ThemeColourTransformer.Theme.DARK, withVariant = false)

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun AddRemoveEventsModal_VariantPreview() =
    OccurrencesPreview(lightSandColors, ThemeColourTransformer.Theme.LIGHT, withVariant = true)

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun AddRemoveEventsModal_PendingChangesPreview() {
    OccurrencesPreview(
        lightSandColors,
        ThemeColourTransformer.Theme.LIGHT,
        withVariant = false,
        taps = PreviewTaps,
    )
}

@Preview(showBackground = true, backgroundColor = 0xFF1C1208)
@Composable
fun AddRemoveEventsModal_PendingChangesDarkVariantPreview() {
    OccurrencesPreview(
        darkSandColors,
        ThemeColourTransformer.Theme.DARK,
        withVariant = true,
        taps = PreviewTaps,
    )
}

// Bottom sheet with the calendar header, the occurrence pager, the editing panel and the action footer.
@Composable
fun AddRemoveEventsModalDialog(
    colors: CalendarColors,
    schedules: List<ScheduleInfo>,
    today: LocalDate,
    occurrence: LocalDate,
    state: AddRemoveEventsModalState,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AppBottomSheet(onDismiss = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(sheetHeightFraction())
                .padding(horizontal = 20.dp)
                .padding(top = if (inSubPanel()) 0.dp else 12.dp)
        ) {
            // Inside a sub panel the pager takes the remaining height instead of scrolling.
            val fillHeight = inSubPanel()
            // Takes the height left after the footer, so the footer stays at the bottom. Outside a
            // sub panel this part scrolls on its own instead of pushing the footer down.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .then(if (fillHeight) Modifier else Modifier.verticalScroll(rememberScrollState())),
                verticalArrangement = Arrangement.spacedBy(if (fillHeight) 12.dp else 16.dp),
            ) {
                if (!inSubPanel()) {
                    // Drag handle
                    Box(
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .size(38.dp, 4.dp)
                            .background(colors.border, RoundedCornerShape(2.dp))
                    )
                }
                // Each remember(state) keeps the same function reference across recompositions and
                // rebuilds it only when the state object changes.
                SharedCalendarHeader(
                    colors,
                    state.previewMonth,
                    remember(state) { state::showPreviousMonth },
                    remember(state) { state::showNextMonth },
                )
                // The pager gets weight only when its parent column does not scroll, since a
                // scrolling column has no bounded height to share out. It gets the same previous
                // and next month handlers as the header, so both change months through the same
                // state methods.
                EditableCalendarPager(
                    colors,
                    schedules,
                    state.previewMonth,
                    today,
                    occurrence,
                    remember(state) { state::effectiveOwnershipForMonth },
                    remember(state) { state::tapStateOf },
                    remember(state) { state::onDayTapped },
                    remember(state) { state::showPreviousMonth },
                    remember(state) { state::showNextMonth },
                    (if (fillHeight) Modifier.weight(1f).fillMaxWidth() else Modifier.fillMaxWidth())
                        .helpTopic("screen.occurrences", variantConditions(schedules)),
                    fillHeight,
                )
                // The owner is null when no schedule owns the occurrence, or when the owner's id
                // is not in schedules.
                EditingPanel(
                    colors,
                    schedules,
                    state.activeTargetId,
                    occurrence,
                    state.currentOwnerOf(occurrence)?.let { id -> schedules.firstOrNull { it.id == id } },
                    state.pendingChangeCounts(),
                    remember(state) { { id: String -> state.activeTargetId = id } },
                    remember(state) { state::undoAll },
                )
            }
            // The footer sits outside the scrolling column, so the actions stay visible.
            Column(Modifier.fillMaxWidth().background(colors.bg)) {
                Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
                Box(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 18.dp)) {
                    SharedCalendarActions(colors, onDismiss = onDismiss, onConfirm = onConfirm)
                }
            }
        }
    }
}

// This file holds part of the AddRemoveEventsModal top-level functions: the month content of the
// calendar pager and the legend content of the editing panel. It uses these members declared elsewhere:
// fun ScheduleLegendEntry(colors: CalendarColors, schedule: ScheduleInfo, isActive: Boolean, selectable: Boolean, onClick: () -> Unit)
// and EditableCalendarGrid, also declared elsewhere in the file.

/**
 * Month grid of the editable calendar pager, sliding horizontally when the previewed month changes.
 */
@Composable
private fun BoxWithConstraintsScope.editableCalendarPagerContent(
    fillHeight: Boolean,
    previewMonth: Month,
    ownershipMapForMonth: (Month, List<ScheduleInfo>) -> Map<LocalDate, String>,
    schedules: List<ScheduleInfo>,
    colors: CalendarColors,
    today: LocalDate,
    occurrence: LocalDate,
    tapStateOf: (LocalDate) -> EditTap,
    onDayTapped: (LocalDate) -> Unit
) {

    // Without filling the height, size the grid as six rows of square cells
    val gridModifier = if (fillHeight) {
        // fillHeight is also passed to the grid, so it can stretch its rows to fill this box.
        Modifier.fillMaxSize()
    } else {
        // Six rows fit any month across seven weekday columns. For example, a maxWidth of 350dp
        // gives 50dp cells and a 300dp grid.
        Modifier.height(
            (maxWidth / 7) * 6
        )
    }

    // The lambda draws from targetMonth, not previewMonth, so the outgoing grid keeps showing its
    // own month while it slides away.
    AnimatedContent(
        targetState = previewMonth,

        modifier = gridModifier,

        transitionSpec = { if (targetState > initialState) {
            // A later month enters from the right edge (offset equals its full width) while the
            // old one leaves to the left, so paging reads forward.
            slideInHorizontally { it } togetherWith
                    slideOutHorizontally { -it }
            } else {
            // An earlier month reverses both directions, so the motion follows the paging
            // direction.
            slideInHorizontally { -it } togetherWith
                    slideOutHorizontally { it }
            }
        },
        label = "add_remove_month"
    ) { targetMonth ->

        val ownerMap = ownershipMapForMonth(targetMonth, schedules)

        // The ownership map is built for targetMonth, so each sliding grid colours its days with
        // its own month's owners.
        EditableCalendarGrid(
            colors            = colors,
            schedules         = schedules,
            month             = targetMonth,
            today             = today,
            occurrence        = occurrence,
            ownershipMap      = ownerMap,
            tapStateOf        = tapStateOf,
            onDayTapped       = onDayTapped,
            fillHeight        = fillHeight
        )
    }
}

// ---------------------------------------------------------------------------
// Internal building blocks
// ---------------------------------------------------------------------------

@Composable
private fun FlowRowScope.editingPanelContent(
    schedules: List<ScheduleInfo>,
    colors: CalendarColors,
    occurrenceOwner: ScheduleInfo?,
    occurrence: LocalDate,
    activeTargetId: String,
    hasVariants: Boolean,
    onSelectTarget: (String) -> Unit
) {
    // Schedule legend entries
    schedules.forEach { schedule ->
        ScheduleLegendEntry(
            colors     = colors,
            schedule   = schedule,
            isActive   = schedule.id == activeTargetId,
            selectable = hasVariants,
            onClick    = { onSelectTarget(schedule.id) }
        )
    }

    // Show the current owner of this occurrence; the number color falls back to the first schedule.
    LegendEntryItem(
        colors = colors,
        entry  = LegendEntry(
            label          = "This Occurrence",
            color          = occurrenceOwner?.color,
            text           = occurrence.day.toString(),
            markColour     = (occurrenceOwner ?: schedules.first()).color,
            isOccurrence   = true
        )
    )
}
