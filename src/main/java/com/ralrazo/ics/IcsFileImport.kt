package com.ralrazo.ics

import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.TitleColourModel
import com.ralrazo.ui.colours.TitleColours
import com.example.cal.ics.IcsCalendarParser
import com.example.cal.ics.IcsTimeRuleJoin
import kotlinx.datetime.TimeZone
import kotlin.coroutines.cancellation.CancellationException

const val NOT_A_CALENDAR_MESSAGE = "That file doesn't look like a calendar, or it has no events in it."

/** Used for a category tag when no suggestion can be had. */
val ICS_CATEGORY_TAG_COLOUR = Colour(180, 83, 9)

/** Parses the file's text into events. A file that fails to parse, or has no events, is not a calendar. */
fun parseIcsFileImport(icsText: String, timeZone: TimeZone = TimeZone.currentSystemDefault()): IcsFileImportResult =
    runCatching {
        // A parse or join that throws is caught and becomes an empty list, so a broken file
        // reports the same problem as one with no events.
        IcsCalendarParser.parse(icsText, timeZone)
            .let { IcsTimeRuleJoin.join(it, timeZone) }
    }
        .getOrDefault(emptyList())
        .let { events ->
            when {
                events.isEmpty() -> IcsFileImportResult.Failed(IcsFileProblem.NotACalendar)
                else -> IcsFileImportResult.Found(events)
            }
        }

/** The colour for a tag made from a category name. Asks the model when there is one and falls back
 *  to [ICS_CATEGORY_TAG_COLOUR] when there is none, or when it fails or has no suggestion. */
suspend fun icsCategoryTagColour(
    name: String,
    model: TitleColourModel? = TitleColours.model,
): Colour {
    if (model == null) return ICS_CATEGORY_TAG_COLOUR
    val suggestion =
        runCatching { model.suggest(name) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
    // A failed call counts as no suggestion.
    return suggestion?.main ?: ICS_CATEGORY_TAG_COLOUR
}

/** The `CATEGORIES` names a tag does not already cover. Case-insensitively,
 *  so `Holiday` in the file and `holiday` in your tags are one category, not a name to make twice. */
fun icsCategoriesNeedingTags(
    categories: List<String>,
    yourTags: List<EventTag>,
): List<String> {
    // Tag names are trimmed and lowercased, so a tag named " Holiday " covers the category
    // "holiday".
    val covered = yourTags.mapTo(HashSet()) { it.name.trim().lowercase() }
    return distinctCategories(categories).filterNot { it.lowercase() in covered }
}

/** A category the file names twice is one category. Case is a spelling, not a separate name. Blank names are dropped. */
internal fun distinctCategories(names: List<String>): List<String> {
    val seen = HashSet<String>()
    // Blank names are checked first so they never enter seen. The first spelling wins, so ["Work",
    // "work", " ", "Home"] gives ["Work", "Home"].
    return names.filter { it.isNotBlank() && seen.add(it.lowercase()) }
}
