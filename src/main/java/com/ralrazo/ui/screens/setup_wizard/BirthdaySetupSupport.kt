package com.ralrazo.ui.screens.setup_wizard

import com.ralrazo.models.EventSeries
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.VoronoiColourFinder

import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month

/** Possessive suffixes that mark a birthday title; tried before the plain suffix. */
private val POSSESSIVE_BIRTHDAY_SUFFIXES = listOf("'s Birthday", "’s Birthday")

/**
 * The leading space means a bare "Birthday" title gives null rather than an empty name.
 */
private const val PLAIN_BIRTHDAY_SUFFIX = " Birthday"

/** A yearly-date rule: day + three-letter month code + optional interval digits. */
private val ABSOLUTE_ANNUAL_DATE_RULE = Regex("""^(\d{1,2})([A-Z][a-z]{2})(\d*)$""")

/**
 * The person's name from a birthday title, or null when the title is no birthday: a title
 * ending in "'s Birthday" or "’s Birthday" gives the text before it. The bare word is tried as
 * a suffix only after the possessive forms, so a possessive title gives the name without its
 * "'s", and a title that is nothing but the word has no name to pull out.
 */
internal fun detectBirthdayName(title: String): String? {
    // Trimming first keeps trailing spaces from hiding the suffix.
    val trimmed = title.trim()
    for (suffix in POSSESSIVE_BIRTHDAY_SUFFIXES) {
        if (trimmed.endsWith(suffix, ignoreCase = true)) {
            val name = trimmed.dropLast(suffix.length).trim()
            // A title that is only the suffix has no name, so it gives null.
            return name.ifEmpty { null }
        }
    }
    if (trimmed.endsWith(PLAIN_BIRTHDAY_SUFFIX, ignoreCase = true)) {
        val name = trimmed.dropLast(PLAIN_BIRTHDAY_SUFFIX.length).trim()
        return name.ifEmpty { null }
    }
    return null
}

/**
 * Candidates for the events [detectBirthdayName] recognises, in the order given, each with a
 * colour from [VoronoiColourFinder.defaultColour]: every candidate claims its colour before
 * the next is picked, so the colours stay apart from the existing ones and from each other.
 */
internal fun buildBirthdayCandidates(
    events: List<EventSeries>,
    backgroundColour: Colour,
    existingColours: List<Colour>,
): List<BirthdayCandidate> {
    val colourFinder = VoronoiColourFinder(backgroundColour)
    val used = mutableListOf<Colour>()
    return events.mapNotNull { event ->
        val name = detectBirthdayName(event.title) ?: return@mapNotNull null
        // Earlier picks count as taken, so two candidates never get the same pick.
        val colour = colourFinder.defaultColour(existingColours + used)
        used += colour
        BirthdayCandidate(series = event, name = name, date = event.startDate, colour = colour)
    }
}

/**
 * Moves this series to [newDate]. When its rule is the yearly-date form, the rule is rewritten
 * for the new day and month, keeping its interval digits.
 */
internal fun EventSeries.withCorrectedAnnualDate(newDate: LocalDate): EventSeries {
    val absolute = ABSOLUTE_ANNUAL_DATE_RULE.matchEntire(dslRule)
    return if (absolute != null) {
        // The interval group may be empty, in which case the new rule has none.
        val interval = absolute.groupValues[3]
        // For example, rule "5Mar2" moved to 14 July becomes "14Jul2".
        copy(
            startDate = newDate,
            dslRule = "${newDate.day}${toAnnualRuleMonthCode(newDate.month)}$interval",
        )
    } else {
        // A rule that is not the yearly-date form is kept unchanged.
        copy(startDate = newDate)
    }
}

/**
 * Codes keep the capitalised three-letter form the rule regex expects.
 */
private fun toAnnualRuleMonthCode(month: Month): String = when (month) {
    Month.JANUARY -> "Jan"
    Month.FEBRUARY -> "Feb"
    Month.MARCH -> "Mar"
    Month.APRIL -> "Apr"
    Month.MAY -> "May"
    Month.JUNE -> "Jun"
    Month.JULY -> "Jul"
    Month.AUGUST -> "Aug"
    Month.SEPTEMBER -> "Sep"
    Month.OCTOBER -> "Oct"
    Month.NOVEMBER -> "Nov"
    Month.DECEMBER -> "Dec"
    else -> error("Unreachable: kotlinx-datetime only defines the twelve calendar months")
}
