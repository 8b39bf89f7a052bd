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
private fun rememberSchedules(baseEvent: EventSeries, colors: CalendarColors): List<ScheduleInfo> {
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
    name = event.title,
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
    targetId: String,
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

// Bottom sheet hosting the occurrence editor.
@Composable
private fun AddRemoveEventsModalDialog(
    colors: CalendarColors,
    schedules: List<ScheduleInfo>,
    today: LocalDate,
    occurrence: LocalDate,
    state: AddRemoveEventsModalState,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) = AppBottomSheet(onDismiss, title = "View & Edit Occurrences", key = "screen.occurrences") {
    AddRemoveStepWrapper(
        c = colors,
        schedules = schedules,
        today = today,
        valueHolder = com.ralrazo.ui.components.variants.rememberVariantsState(state, onConfirm),
        initialResultDate = null,
        onSheetClose = BackgroundClose.Ignore,
    )
}
