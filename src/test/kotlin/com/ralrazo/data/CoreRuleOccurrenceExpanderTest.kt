/*
 * Tests CoreRuleOccurrenceExpander over windows in January 2026, where jan(5) is a Monday. Cases
 * cover plain weekday rules, end dates and limits, a series with no rule, and selector rules that
 * read other series through the global categoryDates provider. A rule that names its own series
 * stops instead of recursing, and an unreadable rule is reported. categoryDates and
 * RecurrenceDiagnostics.warn are global, so they are put back after each test.
 */
package com.ralrazo.data

import com.ralrazo.models.EventSeries
import com.example.cal.CategoryDateProvider
import kotlinx.datetime.LocalDate
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CoreRuleOccurrenceExpanderTest {
    private val jan = { d: Int -> LocalDate(2026, 1, d) }

    @AfterTest
    fun reset() {
        // Without this reset, series or a warning hook set by one test would carry into the next.
        CoreRuleOccurrenceExpander.categoryDates = CategoryDateProvider.Empty
        RecurrenceDiagnostics.warn = {}
    }

    private fun seeing(vararg all: EventSeries) {
        // Delegates everything to the empty provider but also implements SelectorSeriesSource, so
        // selectors see only the series given.
        CoreRuleOccurrenceExpander.categoryDates = object : CategoryDateProvider by CategoryDateProvider.Empty, SelectorSeriesSource {
            override fun allSeries() = all.toList()
        }
    }

    @Test
    fun aWeeklyRuleGivesItsDaysInTheWindowFromTheStartOn() {
        val mondays = series("Standup", "Mon", start = jan(5))
        // The window starts on the 6th, so the 5th is left out. A window ending before the start
        // gives nothing.
        assertEquals(listOf(jan(12), jan(19), jan(26)), CoreRuleOccurrenceExpander.expand(mondays, jan(6), jan(31)))
        assertEquals(emptyList(), CoreRuleOccurrenceExpander.expand(mondays, LocalDate(2025, 12, 1), jan(4)))
    }

    @Test
    fun endDateAndLimitCutTheSeries() {
        val ended = series("Standup", "Mon", start = jan(5), endDate = jan(20))
        // Mondays 5, 12 and 19; the next Monday, the 26th, falls after the end date.
        assertEquals(listOf(jan(5), jan(12), jan(19)), CoreRuleOccurrenceExpander.expand(ended, jan(1), jan(31)))
        // The limit counts from the first occurrence, not from the window.
        val limited = series("Course", "Mon", start = jan(5), limit = 3)
        // Three occurrences are 5, 12 and 19 January, so a window from the 15th keeps only the
        // 19th.
        assertEquals(listOf(jan(19)), CoreRuleOccurrenceExpander.expand(limited, jan(15), LocalDate(2026, 3, 1)))
    }

    @Test
    fun noRuleMeansOnceOnTheStartDate() {
        // An empty rule gives the start date alone.
        val once = series("Dentist", "", start = jan(7))
        assertEquals(listOf(jan(7)), CoreRuleOccurrenceExpander.expand(once, jan(1), jan(31)))
        // A window after the start date gives nothing.
        assertEquals(emptyList(), CoreRuleOccurrenceExpander.expand(once, jan(8), jan(31)))
    }

    @Test
    fun selectorsReadYourOwnSeries() {
        val gym = series("Gym", "Mon, Wed", start = jan(5))
        val theirGym = series("Gym", "Fri", start = jan(5), owner = "alice").copy(id = "alice-gym")
        val recovery = series("Recovery", "Event(Gym)", start = jan(5))
        seeing(gym, theirGym, recovery)
        // Event(Gym) takes your own Gym's Mondays and Wednesdays: 5, 7 and 12. Alice's Friday Gym,
        // which would add the 9th, is ignored.
        assertEquals(listOf(jan(5), jan(7), jan(12)), CoreRuleOccurrenceExpander.expand(recovery, jan(1), jan(12)))
    }

    @Test
    fun aRuleThatNeedsItsOwnDaysStopsInsteadOfRecursing() {
        val hike = series("Hike", "Sat, Event(Hike)", start = jan(5))
        seeing(hike)
        // Only the Saturdays, 10 and 17; the self-reference adds no days.
        assertEquals(listOf(jan(10), jan(17)), CoreRuleOccurrenceExpander.expand(hike, jan(5), jan(18)))
    }

    @Test
    fun anUnreadableRuleGivesNothingAndIsReported() {
        val warnings = mutableListOf<String>()
        RecurrenceDiagnostics.warn = { warnings += it }
        val broken = series("Broken", "Mon((", start = jan(5))
        // A rule that cannot be parsed gives an empty list rather than throwing.
        assertEquals(emptyList(), CoreRuleOccurrenceExpander.expandOccurrences(broken, jan(1), jan(31)))
        // Exactly one warning, and it names the series by its title.
        assertTrue(warnings.single().contains("Broken"))
    }
}
