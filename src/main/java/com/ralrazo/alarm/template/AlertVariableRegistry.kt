/*
 * Maps short codes to template variables for both the help text and the renderer. The documented
 * variables come from `groups`, flattened in display order. A second list adds alias codes that
 * resolve but are left out of the help. Both lists merge into one lookup map, and `match` searches
 * that map for the longest code right after a `%`. `describeAll` and `entries` read only the
 * documented list, so adding a variable to `groups` both documents it and makes it resolvable,
 * while adding it to the alias list only makes it resolvable.
 */
package com.ralrazo.alarm.template

import com.ralrazo.alarm.template.variables.AlertTitleVariable
import com.ralrazo.alarm.template.variables.CurrentDateVariable
import com.ralrazo.alarm.template.variables.CurrentTimeVariable
import com.ralrazo.alarm.template.variables.DayOfWeekShortVariable
import com.ralrazo.alarm.template.variables.DayOfWeekVariable
import com.ralrazo.alarm.template.variables.DaysUntilPhraseVariable
import com.ralrazo.alarm.template.variables.DaysUntilVariable
import com.ralrazo.alarm.template.variables.DurationCompactVariable
import com.ralrazo.alarm.template.variables.DurationFullVariable
import com.ralrazo.alarm.template.variables.DurationHoursPhraseVariable
import com.ralrazo.alarm.template.variables.DurationHoursVariable
import com.ralrazo.alarm.template.variables.DurationMinutesPhraseVariable
import com.ralrazo.alarm.template.variables.DurationMinutesVariable
import com.ralrazo.alarm.template.variables.DurationPhraseVariable
import com.ralrazo.alarm.template.variables.DurationSecondsPhraseVariable
import com.ralrazo.alarm.template.variables.DurationSecondsVariable
import com.ralrazo.alarm.template.variables.EndDateShortVariable
import com.ralrazo.alarm.template.variables.EndDateVariable
import com.ralrazo.alarm.template.variables.EndDayOfWeekShortVariable
import com.ralrazo.alarm.template.variables.EndDayOfWeekVariable
import com.ralrazo.alarm.template.variables.EndTimeAmPmVariable
import com.ralrazo.alarm.template.variables.EndTimeVariable
import com.ralrazo.alarm.template.variables.EventDateIsoVariable
import com.ralrazo.alarm.template.variables.EventDateShortVariable
import com.ralrazo.alarm.template.variables.EventDateVariable
import com.ralrazo.alarm.template.variables.EventEndTimeVariable
import com.ralrazo.alarm.template.variables.EventTimeAmPmVariable
import com.ralrazo.alarm.template.variables.EventTimeVariable
import com.ralrazo.alarm.template.variables.EventTitleVariable
import com.ralrazo.alarm.template.variables.HoursUntilPhraseVariable
import com.ralrazo.alarm.template.variables.HoursUntilVariable
import com.ralrazo.alarm.template.variables.LocationShortVariable
import com.ralrazo.alarm.template.variables.LocationVariable
import com.ralrazo.alarm.template.variables.MinutesUntilPhraseVariable
import com.ralrazo.alarm.template.variables.MinutesUntilVariable
import com.ralrazo.alarm.template.variables.SecondsUntilPhraseVariable
import com.ralrazo.alarm.template.variables.SecondsUntilVariable
import com.ralrazo.alarm.template.variables.TagColourVariable
import com.ralrazo.alarm.template.variables.TagNameVariable
import com.ralrazo.alarm.template.variables.TimeUntilCompactVariable
import com.ralrazo.alarm.template.variables.TimeUntilFullVariable
import com.ralrazo.alarm.template.variables.TimeUntilPhraseVariable

/**
 * The full set of variables, the groupings shown in the help, and a
 * longest-match lookup used by the renderer to turn a `%` code into a value.
 */
object AlertVariableRegistry {

    /** Groups shown in the help, in display order. */
    val groups: List<Pair<String, List<AlertVariable>>> = listOf(
        "The Event" to listOf(
            EventTitleVariable,
            LocationVariable,
            LocationShortVariable,
            TagNameVariable,
        ),
        "When It Starts" to listOf(
            EventTimeVariable,
            EventTimeAmPmVariable,
            EventDateVariable,
            EventDateShortVariable,
            DayOfWeekVariable,
            DayOfWeekShortVariable,
        ),
        "When It Ends" to listOf(
            EndTimeVariable,
            EndTimeAmPmVariable,
            EndDateVariable,
            EndDateShortVariable,
            EndDayOfWeekVariable,
            EndDayOfWeekShortVariable,
        ),
        "How Long Until" to listOf(
            MinutesUntilPhraseVariable,
            HoursUntilPhraseVariable,
            DaysUntilPhraseVariable,
            TimeUntilPhraseVariable,
            MinutesUntilVariable,
            SecondsUntilVariable,
        ),
        "How Long It Lasts" to listOf(
            DurationPhraseVariable,
            DurationMinutesPhraseVariable,
            DurationMinutesVariable,
        ),
    )

    /** Entries presented in the docs. Aliases are intentionally undocumented. */
    private val visibleVariables: List<AlertVariable> = groups.flatMap { it.second }

    /** Additional codes that resolve but are not part of the documented set. */
    private val aliasVariables: List<AlertVariable> = listOf(
        TimeUntilCompactVariable,
        DurationCompactVariable,
        EventEndTimeVariable,
        AlertTitleVariable,
        TagColourVariable,
        EventDateIsoVariable,
        HoursUntilVariable,
        DaysUntilVariable,
        TimeUntilFullVariable,
        SecondsUntilPhraseVariable,
        DurationSecondsVariable,
        DurationSecondsPhraseVariable,
        DurationHoursVariable,
        DurationHoursPhraseVariable,
        DurationFullVariable,
        CurrentTimeVariable,
        CurrentDateVariable,
    )

    /**
     * Documented variables come first and aliases second. `associateBy` keeps the last element for
     * a repeated key, so an alias that shared a code with a documented variable would replace it
     * in every lookup. Codes must therefore be unique across both lists.
     */
    private val templateVariablesMap: Map<String, AlertVariable> =
        (visibleVariables + aliasVariables).associateBy { it.code }

    /**
     * Finds the longest variable [code] at [remaining] (the text immediately
     * after a `%`). Tries three characters first, then two, then one; returns
     * the variable and how many characters its code consumed, or null when no
     * registered code matches.
     */
    fun match(remaining: String): Pair<AlertVariable, Int>? {
        // Trying lengths from longest to shortest makes the longest registered code win. For
        // example, if both `d` and `dd` were registered, the text `ddx` would return the
        // two-character variable with length 2. A code longer than three characters can never be
        // matched.
        for (length in 3 downTo 1) {
            // This guard keeps `substring` in range for short input. When `remaining` is empty, as
            // for a `%` at the end of the template, no length passes and the result is null.
            if (remaining.length >= length) {
                // The lookup is exact string equality, so codes are case-sensitive and a prefix
                // that differs only in case does not match.
                val variable = templateVariablesMap[remaining.substring(0, length)]
                // The returned length lets the renderer move its cursor past the code and then
                // check for a `{...}` style token right after it.
                if (variable != null) return variable to length
            }
        }
        // On null, the renderer drops the `%` together with the following character, so an unknown
        // code disappears from the output instead of being copied through.
        return null
    }

    /** Multi-line description of every documented variable. */
    fun describeAll(): String =
        visibleVariables.joinToString("\n") { "- %${it.code} - ${it.description}" }

    /**
     * Only documented variables are returned, in the same order as `groups`. Aliases are excluded
     * even though `match` still resolves them.
     */
    fun entries(): List<AlertVariable> = visibleVariables
}
