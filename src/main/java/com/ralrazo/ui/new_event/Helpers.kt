package com.ralrazo.ui.new_event

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.dsl.BoundedRule
import com.ralrazo.dsl.addExclusion
import com.ralrazo.dsl.addInclusion
import com.ralrazo.dsl.boundRule
import com.ralrazo.dsl.hasLiteralInclusion
import com.ralrazo.dsl.removeLiteral
import com.example.cal.rules.utils.ManualDates
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The DSL rule [state] produces: the parsed pattern rule joined with its manual override tokens,
 * or the start date when that is blank.
 */
fun buildFinalDslRule(state: NewEventFormState): String =
    ManualDates.join(state.parsedDslRule, state.manualOverridesDsl).ifBlank { state.startDate.toString() }

/** Apply a [WhenMode] change; switching to NoRepeat clears the rule fields and variant rules. */
fun applyWhenMode(state: NewEventFormState, mode: WhenMode): NewEventFormState = when (mode) {
    WhenMode.NoRepeat -> state.copy(
        whenMode = mode, variantRules = emptyMap(),
        manualOverridesDsl = "", parsedDslRule = ""
    )
    // Unlike NoRepeat, the existing rule fields are kept here.
    WhenMode.RepeatingRules -> state.copy(whenMode = mode, showRepeatSheet = true)
    WhenMode.ManualInput -> state.copy(whenMode = mode)
}

/** Canonical rule string for a schedule row. The default row (empty id) represents the picker state, so derive it live. */
fun NewEventFormState.ruleForSchedule(scheduleId: String): String =
    if (scheduleId == "")
        /**
         * The default row is never stored in variantRules, so edits to the picker fields show up
         * here at once.
         */
        ManualDates.join(parsedDslRule, manualOverridesDsl)
    else
        variantRules[scheduleId].orEmpty()

/** Store [rule] for [scheduleId]; the default row (empty id) writes through to the base picker state. */
fun NewEventFormState.withRuleForSchedule(scheduleId: String, rule: String): NewEventFormState =
    if (scheduleId == "") {
        // Splitting reverses the join in ruleForSchedule, so pattern and manual tokens land back
        // in their own fields.
        val split = ManualDates.split(rule)
        copy(
            parsedDslRule = split.pattern,
            manualOverridesDsl = split.manual
        )
    } else {
        // Replaces any earlier rule for this id.
        copy(variantRules = variantRules + (scheduleId to rule))
    }

/**
 * Toggle [date] in [scheduleId]'s rule as the smallest meaningful edit; [isOn] is the date's current state.
 *  - a date that is off gets an inclusion;
 *  - a date that is on loses its manual inclusion, or otherwise gets an exclusion.
 */
fun NewEventFormState.toggleDateForSchedule(
    scheduleId: String,
    date: LocalDate,
    isOn: Boolean
): NewEventFormState {
    val current = ruleForSchedule(scheduleId)
    val updated = when {
        !isOn -> addInclusion(current, date)
        // A manually included date is removed outright rather than also excluded, so toggling a
        // date on and then off leaves the rule as it was.
        hasLiteralInclusion(current, date) -> removeLiteral(current, date)
        else -> addExclusion(current, date)
    }
    return withRuleForSchedule(scheduleId, updated)
}

/**
 * The schedule that owns each effective date. [expand] expands a DSL rule to concrete dates.
 * Dates belong to the FIRST schedule (list order) that contains them.
 */
fun NewEventFormState.scheduleOwners(
    scheduleIds: List<String>,
    expand: (rule: String) -> List<LocalDate>
): Map<LocalDate, String> {
    // Insertion order follows schedule order, then each rule's expansion order.
    val owners = linkedMapOf<LocalDate, String>()
    scheduleIds.forEach { id ->
        val rule = ruleForSchedule(id)
        // getOrPut keeps the id already stored, so a date shared by several schedules stays with
        // the earliest one in list order; blank rules are never expanded.
        if (rule.isNotBlank()) expand(rule).forEach { date -> owners.getOrPut(date) { id } }
    }
    return owners
}

/** Just the non-blank VARIANT rules that differ from [storedRules]. */
fun buildVariantRuleUpdates(
    state: NewEventFormState,
    storedRules: Map<String, String>
): Map<String, String> =
    state.variantRules.filter { (id, rule) -> rule.isNotBlank() && rule != storedRules[id] }

/** Wrap the final rule with the bounded compiler (see [boundRule]). */
fun boundedRule(state: NewEventFormState): BoundedRule =
    boundRule(buildFinalDslRule(state), state.startDate, state.endDate, state.occurrenceLimit)

/**
 * Both parts are zero-padded and seconds are dropped, so 9:05 gives "09:05".
 */
fun formatClock(time: LocalTime): String =
    "${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}"

// ─── Preview ────────────────────────────────────────────────────────────

@Preview
@Composable
private fun Helpers_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        BasicText(formatClock(LocalTime(9, 5)))
    }
}
