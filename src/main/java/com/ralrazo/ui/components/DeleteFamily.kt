/*
 * Builds the display rows for a deleted event's peer variants and inner events, with each list
 * sorted by time and then by title. deleteFamilyOf reads the current theme during composition and
 * passes it to deleteFamilyMember, which gives each row a title, a themed colour, a rule summary
 * and, for variants only, a short clock time.
 */
package com.ralrazo.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.models.EventSeries
import com.ralrazo.models.listsAsAPeerVariant
import com.ralrazo.models.time
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * The variants and inner events that go together with a deleted event.
 */
data class DeleteFamily(val variants: List<DeleteFamilyMember>, val innerEvents: List<DeleteFamilyMember>) {
    val isEmpty get() = variants.isEmpty() && innerEvents.isEmpty()
}

@Composable
fun deleteFamilyOf(
    event: EventSeries,
    ruleToNL: ((rule: String, start: LocalDate) -> String)? = null,
): DeleteFamily {
    val theme = LocalCalendarThemeMode.current
    // Only variants whose relation lists them as a peer variant are kept, and the remembered
    // selectors keep the same lambda instances across recompositions.
    val variantEvents =
        event.variantEvents
            .filter { it.relation.listsAsAPeerVariant }
            .sortedWith(
                compareBy<EventSeries>(
                    remember { { it: EventSeries -> it.time } },
                    remember { { it: EventSeries -> it.title } },
                ),
            )
            .map { deleteFamilyMember(theme, ruleToNL, it, withTime = true) }
    val innerEvents =
        event.innerEvents
            .sortedWith(
                compareBy<EventSeries>(
                    remember { { it: EventSeries -> it.time } },
                    remember { { it: EventSeries -> it.title } },
                ),
            )
            .map { deleteFamilyMember(theme, ruleToNL, it, withTime = false) }
    return DeleteFamily(variantEvents, innerEvents)
}

/**
 * Hours are not padded but minutes are, so 9:05 shows as "9:05" and 14:30 shows as "14:30".
 */
private fun shortClock(time: LocalTime): String =
    "${time.hour}:${time.minute.toString().padStart(2, '0')}"

/**
 * A blank title shows as "Untitled". The summary falls back to the raw rule when the converter
 * returns a blank string, and it is empty when no converter is given.
 */
private fun deleteFamilyMember(
    theme: ThemeColourTransformer.Theme,
    ruleToNL: ((rule: String, start: LocalDate) -> String)?,
    event: EventSeries,
    withTime: Boolean,
): DeleteFamilyMember =
    DeleteFamilyMember(
        title = event.title.ifBlank { "Untitled" },
        colour = event.eventColour.colourForTheme(theme).asComposeColor(),
        summary = ruleToNL?.invoke(event.dslRule, event.startDate)?.ifBlank { event.dslRule } ?: "",
        time = if (withTime) shortClock(event.time) else null,
    )
