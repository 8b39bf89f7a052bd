package com.ralrazo.save

import com.ralrazo.CalendarState
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.TitleColours
import com.ralrazo.ui.screens.setup_wizard.BirthdayCandidate
import com.ralrazo.ui.screens.setup_wizard.withCorrectedAnnualDate
import com.ralrazo.ui.screens.setup_wizard.components.DEFAULT_TAGS

/**
 * Confirms every ticked birthday candidate.
 *
 * The Birthdays tag is added once, then each candidate goes through
 * updateEvent: its annual date corrected if it differs from the series
 * start, the Birthdays tag and the candidate's colour applied, and the
 * colour recorded for the name in the title colour settings.
 */
fun CalendarState.confirmBirthdays(
    candidates: List<BirthdayCandidate>,
    currentTheme: ThemeColourTransformer.Theme,
) {
    val ticked = candidates.filter { it.included }
    // Nothing ticked: return before the Birthdays tag is created.
    if (ticked.isEmpty()) return
    // Throws NoSuchElementException if DEFAULT_TAGS has no Birthdays entry.
    val birthdays = DEFAULT_TAGS.first { it.name == "Birthdays" }
    // Added once before the loop so every candidate gets the same tag id; an unparseable hex
    // throws IllegalArgumentException.
    val birthdaysTag = addTag(birthdays.name, requireNotNull(Colour.fromHex(birthdays.hex)) { "DEFAULT_TAGS' Birthdays entry has an invalid hex: ${birthdays.hex}" }, currentTheme)
    ticked.forEach { candidate ->
        val event = candidate.series.let { raw ->
            if (candidate.date != raw.startDate) raw.withCorrectedAnnualDate(candidate.date) else raw
        }.let { event ->
            // An entry that already carries the tag doesn't get it twice.
            if (event.tags.any { it.id == birthdaysTag.id }) event else event.copy(tags = event.tags + birthdaysTag)
        }.copy(eventColour = ColourLightDark(candidate.colour, currentTheme))
        // Looked up by the original series id, since the corrected date may differ from its start.
        updateEvent(candidate.series.id, event)
        // Remember the colour picked for this name.
        TitleColours.settings?.recordPick(candidate.name, candidate.colour, true)
    }
}
