/*
 * Checks the rule language end to end: each test builds rules from text and compares the dates or
 * date-times they produce, or asks the factory whether text is well formed. The helpers `days` and
 * `outputs` split a rule into top-level clauses, hand them to an `EventEngine` fixed to UTC, and
 * turn the results into ISO strings so expectations read as plain text. `days` also supplies a
 * small bank-holiday provider, so category names, exclusions and workday rules have real dates to
 * work with. Because each test constructs its own engine, no state carries over between tests.
 */
package com.example.cal

import com.example.cal.event.EventEngine
import com.example.cal.rules.CategoryRule
import com.example.cal.rules.utils.splitTopLevel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone

/**
 * Dates are chosen in 2026, where 1 March and 1 January fall on a Sunday and a Thursday, so each
 * expected list can be checked against a calendar.
 */
class RuleLanguageTest {
    /**
     * Fake category source with one category, BankHolidays, holding three named members; an
     * unknown category or member gives an empty list.
     */
    private val holidays = object : CategoryDateProvider {
        val data = mapOf(
            "BankHolidays" to mapOf(
                "NewYear" to listOf(LocalDate(2026, 1, 1)),
                "Easter" to listOf(LocalDate(2026, 4, 3), LocalDate(2026, 4, 6)),
                "Christmas" to listOf(LocalDate(2026, 12, 25)),
            ),
        )
        // Joins all member lists and sorts them, so the two Easter dates and the other days come
        // back in calendar order.
        override fun getDatesForCategory(category: String) = data[category]?.values?.flatten().orEmpty().sorted()
        override fun getDatesForMember(category: String, member: String) = data[category]?.get(member).orEmpty()
    }

    /**
     * `from` defaults to the rule's start, so the window opens on the start date unless a test
     * moves it to probe counts that run from the start.
     */
    private fun days(rule: String, start: String, from: String = start, to: String, provider: CategoryDateProvider = holidays) =
        EventEngine("", splitTopLevel(rule), LocalDate.parse(start), timeZone = TimeZone.UTC, categoryDateProvider = provider)
            .occurrencesBetween(LocalDate.parse(from), LocalDate.parse(to)).map { it.toString() }

    /**
     * Unlike `days`, this passes no category provider and always reads from the start date; the
     * optional start time seeds the clock for within-day steps.
     */
    private fun outputs(rule: String, start: String, to: String, startTime: LocalTime? = null) =
        EventEngine("", splitTopLevel(rule), LocalDate.parse(start), startTime = startTime, timeZone = TimeZone.UTC)
            .outputsBetween(LocalDate.parse(start), LocalDate.parse(to)).map { it.toString() }

    @Test
    fun everyQuotedExampleReads() {
        // Every spelling the language accepts, one clause or whole rule per entry, checked only
        // for form and not for the dates it yields.
        val examples = listOf(
            "WD, !BankHolidays", "Wed, {Fri, ENDS_ON(2026-09-18)}, {Sat, STARTS_ON(2026-11-07)}, !BankHolidays",
            "WE, !Event(Gym)", "Mon, Wed", "WD", "Fri", "-1Sat", "25Dec", "5Mar2", "14Jul2", "2026-03-06,2026-03-13,2026-03-20",
            "Mon, Wed, Fri", "Sun,Sat", "Day", "Day3", "Weekly", "Weekly2", "Monthly", "Monthly3", "Yearly", "Yearly2", "Tue2",
            "!Mon2, !Fri2", "Mon2", "Thu17", "16Month", "-1Month", "-3Month2", "-1Month2(NEXT)", "31Month(CLAMP)", "29Feb4",
            "29Feb4(CLAMP)", "29Feb", "2Tue", "2Tue3", "2_Tue3", "1WD", "-1WE", "1__WORKDAY__OF__MONTH", "2__Tue__OF__YEAR",
            "2__Tue__OF__Mar3", "2026-03-06T09:00", "!2026-03-06", "!2026-03-06T09:00", "BankHolidays", "Work", "Holiday(NewYear)",
            "Tag(Work)", "Tag(Work@Sam)", "Event(Gym)", "Busy(Sam)", "Easter", "Easter(ASH_WEDNESDAY)", "Easter(ORTHODOX)",
            "Easter(CLEAN_MONDAY, ORTHODOX)", "LENT", "LENT(ORTHODOX)", "ADVENT", "Day__OF__LENT", "PASSOVER(ISRAEL)",
            "WD~<25Dec", "WORKDAY~<=2026-12-25", "!WORKDAY~>25Dec", "Mon~>=25Dec", "Moon(FULL)", "Moon(50)", "Moon(50, WAXING)",
            "Moon(40..60)", "Moon(40..60, WANING)", "Mon__OF__WEEK5", "(Mon.Fri)__OF__WEEK10", "(WD)__OF__WEEK5", "Hourly",
            "Minutely15", "Hourly2(09:00..17:00)", "Hourly(09:00..17:00)", "Hourly6", "Minutely1", "Secondly", "Hourly__&__WD",
            "{Hourly, !Sat, !Sun}", "!Hourly", "LIMIT(Jan.Mar)", "STARTS_ON(2026-11-07)", "ENDS_ON(2026-09-18)", "ENDS_AFTER(10)",
            "ENDS_AFTER(P7Day)", "!Mon__&__{Day, STARTS_ON(2026-03-01), ENDS_ON(2026-03-31)}", "09:15", "09:15-P30Minute",
            "23:30+P1Hour", "SUNRISE", "SUNSET__&__Fri", "09:00__IN__Europe/Paris", "WORKDAY",
        )
        // Collecting the failures, rather than asserting one at a time, makes a single failure
        // message list every example that no longer parses.
        val broken = examples.filterNot { RuleFactory.isStructurallyValid(it) }
        assertEquals(emptyList(), broken)
        // The clause-level check must accept each piece that the top-level split produces.
        assertTrue(splitTopLevel("WD, !BankHolidays").all(RuleFactory::isStructurallyValidClause))
    }

    @Test
    fun nonsenseIsRejected() {
        // Each string breaks one rule of form, such as a zero or 32nd month day, an unknown moon
        // phase or Easter option, an empty group, a dangling `__&__`, or 31 February; the string
        // itself is the failure message.
        for (bad in listOf("mondays", "0Month", "32Month", "Moon(BLUE)", "Day0", "{}", "Mon__&__", "Easter(NOPE)", "31Feb", "LENT(ISRAEL)")) {
            assertFalse(RuleFactory.isStructurallyValid(bad), bad)
        }
    }

    @Test
    fun weekdaysAndExclusionsApplyLeftToRight() {
        // 19 Dec 2026 is a Saturday; the weekdays up to the 28th are the 21st to the 25th and the
        // 28th, and Christmas on Friday the 25th is removed by the exclusion.
        assertEquals(listOf("2026-12-21", "2026-12-22", "2026-12-23", "2026-12-24", "2026-12-28"),
            days("WD, !BankHolidays", "2026-12-19", to = "2026-12-28").filter { it != "2026-12-25" } )
        assertEquals(listOf("2026-12-21", "2026-12-22", "2026-12-23", "2026-12-24", "2026-12-28"), days("WD, !BankHolidays", "2026-12-19", to = "2026-12-28"))
        // From Sunday 1 March, the weekdays are 2–6 March; removing Wednesday, Thursday and Friday
        // leaves Monday the 2nd and Tuesday the 3rd.
        assertEquals(listOf("2026-03-02", "2026-03-03"), days("WD, !Wed, !Thu, !Fri", "2026-03-01", to = "2026-03-06"))
        // An exclusion before the clause it would remove from removes nothing.
        assertEquals(5, days("!Fri, WD", "2026-03-02", to = "2026-03-08").size)
        // A later literal for the same date decides.
        assertEquals(listOf("2026-03-02"), days("2026-03-02, !2026-03-02, 2026-03-02", "2026-03-01", to = "2026-03-08"))
    }

    @Test
    fun groupsScopeTheirExclusionsAndBounds() {
        // Each brace group carries its own bound: the Friday series stops on 18 Sep and the
        // Saturday series begins on 7 Nov, while the Wednesdays run throughout.
        val rule = "Wed, {Fri, ENDS_ON(2026-09-18)}, {Sat, STARTS_ON(2026-11-07)}"
        val got = days(rule, "2026-09-14", to = "2026-11-08")
        // 18 Sep is the last Friday kept and 25 Sep falls after the group's end.
        assertTrue("2026-09-18" in got && "2026-09-25" !in got)
        // Saturday 31 Oct comes before its group's start, while Wednesday 28 Oct, which has no
        // bound, stays.
        assertTrue("2026-10-31" !in got && "2026-11-07" in got && "2026-10-28" in got)
        // {A, !B} subtracts only from A.
        assertEquals(listOf("2026-03-02", "2026-03-04"), days("{Mon, Wed, !Wed}, Wed", "2026-03-02", to = "2026-03-04"))
        // The exclusion is an intersection: Wednesdays within March, so only Wednesday 4 March is
        // removed from the weekdays 2–6 March.
        assertEquals(listOf("2026-03-02", "2026-03-03", "2026-03-05", "2026-03-06"),
            days("WD, !Wed__&__{Day, STARTS_ON(2026-03-01), ENDS_ON(2026-03-31)}", "2026-03-02", to = "2026-03-06"))
    }

    @Test
    fun countsAndLengthsRunFromTheStart() {
        // Three Mondays counted from the start on Sunday 1 March: the 2nd, 9th and 16th, then
        // nothing more before June.
        assertEquals(listOf("2026-03-02", "2026-03-09", "2026-03-16"), days("{Mon, ENDS_AFTER(3)}", "2026-03-01", to = "2026-06-01"))
        // The count still begins at the start, so moving the window to 10 March leaves only the
        // third Monday.
        assertEquals(listOf("2026-03-16"), days("{Mon, ENDS_AFTER(3)}", "2026-03-01", from = "2026-03-10", to = "2026-06-01"))
        // A length of seven days from 1 March yields 1–7 March for a daily rule.
        assertEquals(7, days("{Day, ENDS_AFTER(P7Day)}", "2026-03-01", to = "2026-06-01").size)
        // Each time counts for a within-day rule.
        assertEquals(listOf("2026-03-01T00:00", "2026-03-01T06:00", "2026-03-01T12:00"), outputs("{Hourly6, ENDS_AFTER(3)}", "2026-03-01", "2026-03-05"))
        // From Sunday 1 March the series runs Mon 2, Thu 5, Mon 9, Thu 12, so the fourth
        // occurrence is 12 March.
        val engine = EventEngine("", splitTopLevel("Mon, Thu"), LocalDate(2026, 3, 1))
        assertEquals(LocalDate(2026, 3, 12), engine.nthOccurrence(4, LocalDate(2027, 1, 1)))
        // A 40th occurrence cannot fit before 1 April, so the search gives up with null.
        assertNull(engine.nthOccurrence(40, LocalDate(2026, 4, 1)))
        // The first occurrence after Tuesday 3 March is Thursday the 5th.
        assertEquals(LocalDate(2026, 3, 5), engine.nextOccurrence(LocalDate(2026, 3, 3)))
    }

    @Test
    fun cyclesFireOnTheStartDateAndIntervalsArePhasedFromIt() {
        // The cycle fires on the start date itself and then every third day: 4, 7 and 10 March.
        assertEquals(listOf("2026-03-04", "2026-03-07", "2026-03-10"), days("Day3", "2026-03-04", to = "2026-03-12"))
        // Monthly from 31 January skips February, which has no 31st, and resumes on 31 March.
        assertEquals(listOf("2026-01-31", "2026-03-31"), days("Monthly", "2026-01-31", to = "2026-04-29"))
        // The start date's week is the first of the cycle, so its Monday (before the start) is skipped.
        assertEquals(listOf("2026-03-16", "2026-03-30"), days("Mon2", "2026-03-04", to = "2026-04-05"))
        // A two-year step from 2026 gives 5 March in 2026 and 2028 only.
        assertEquals(listOf("2026-03-05", "2028-03-05"), days("5Mar2", "2026-01-01", to = "2029-12-31"))
    }

    @Test
    fun daysOfTheMonthAndYear() {
        // Without a policy, a month lacking a 31st is skipped.
        assertEquals(listOf("2026-01-31", "2026-03-31"), days("31Month", "2026-01-01", to = "2026-04-29"))
        // CLAMP moves the day to the month's last day, 28 Feb in 2026.
        assertEquals(listOf("2026-01-31", "2026-02-28", "2026-03-31"), days("31Month(CLAMP)", "2026-01-01", to = "2026-04-29"))
        // NEXT rolls the overflow forward: 31 Feb is three days past 28 Feb, which is 3 March.
        assertEquals(listOf("2026-01-31", "2026-03-03", "2026-03-31"), days("31Month(NEXT)", "2026-01-01", to = "2026-04-29"))
        // Third from the end of the month: 29 Jan in a 31-day month, 26 Feb in a 28-day one.
        assertEquals(listOf("2026-01-29", "2026-02-26"), days("-3Month", "2026-01-01", to = "2026-02-28"))
        // 29 Feb exists only in leap years, so 2028 is the one hit between 2026 and 2029.
        assertEquals(listOf("2028-02-29"), days("29Feb", "2026-01-01", to = "2029-12-31"))
        // Clamped, the non-leap years give 28 Feb and 2028 keeps the 29th.
        assertEquals(listOf("2026-02-28", "2027-02-28", "2028-02-29"), days("29Feb(CLAMP)", "2026-01-01", to = "2028-12-31"))
        // NEXT turns the missing 29 Feb into 1 March in each non-leap year.
        assertEquals(listOf("2026-03-01", "2027-03-01"), days("29Feb(NEXT)", "2026-01-01", to = "2027-12-31"))
        // Last Saturday of the month: 28 March and 25 April 2026.
        assertEquals(listOf("2026-03-28", "2026-04-25"), days("-1Sat", "2026-03-01", to = "2026-04-30"))
        // Second Tuesday every third month from the start: 10 March, then 9 June.
        assertEquals(listOf("2026-03-10", "2026-06-09"), days("2Tue3", "2026-03-01", to = "2026-07-30"))
        // First weekday of the month: 1 March is a Sunday, so 2 March; 1 April is a Wednesday.
        assertEquals(listOf("2026-03-02", "2026-04-01"), days("1WD", "2026-03-01", to = "2026-04-30"))
        // 1 Jan 2026 is a Thursday but also NewYear in the holiday provider, so the first workday
        // is the 2nd.
        assertEquals(listOf("2026-01-02"), days("1__WORKDAY__OF__MONTH", "2026-01-01", to = "2026-01-31"))
        // Tuesdays in 2026 start on 6 Jan, making 13 Jan the second.
        assertEquals(listOf("2026-01-13"), days("2__Tue__OF__YEAR", "2026-01-01", to = "2026-12-31"))
        // Week 5 here runs from Monday 26 Jan, giving its Monday and Friday, the 26th and 30th.
        assertEquals(listOf("2026-01-26", "2026-01-30"), days("(Mon.Fri)__OF__WEEK5", "2026-01-01", to = "2026-12-31"))
    }

    @Test
    fun feastsSeasonsAndAdjustedDays() {
        // Western Easter 2026 is 5 April; the Orthodox date is a week later.
        assertEquals(listOf("2026-04-05"), days("Easter", "2026-01-01", to = "2026-12-31"))
        assertEquals(listOf("2026-04-12"), days("Easter(ORTHODOX)", "2026-01-01", to = "2026-12-31"))
        // Ash Wednesday lies 46 days before Easter Sunday.
        assertEquals(listOf("2026-02-18"), days("Easter(ASH_WEDNESDAY)", "2026-01-01", to = "2026-12-31"))
        assertEquals(listOf("2025-04-13"), days("PASSOVER", "2025-01-01", to = "2025-12-31").take(1))
        // The season rule must yield 46 days in 2026, written as 40 plus 6.
        assertEquals(40, days("Day__OF__LENT", "2026-01-01", to = "2026-12-31").size - 6)
        assertEquals("2026-02-18", days("RAMADAN", "2026-01-01", to = "2026-12-31").first())
        // Only the first and last dates of the season are compared, 7 and 18 January 2027.
        assertEquals(listOf("2027-01-07", "2027-01-18"), days("CHRISTMASTIDE(ORTHODOX)", "2026-06-01", to = "2027-06-01").let { listOf(it.first(), it.last()) })
        // 25 Dec 2026 is a Friday; the last weekday strictly before it is Thursday the 24th.
        assertEquals(listOf("2026-12-24"), days("WD~<25Dec", "2026-01-01", to = "2026-12-31"))
        // In 2027, 25 Dec is a Saturday, and the weekday before it is Friday the 24th.
        assertEquals(listOf("2027-12-24"), days("WD~<25Dec", "2027-01-01", to = "2027-12-31"))
        // Although 25 Dec 2026 is a weekday, WORKDAY with `<=` lands on the 24th.
        assertEquals(listOf("2026-12-24"), days("WORKDAY~<=2026-12-25", "2026-01-01", to = "2026-12-31"))
        // The first Monday on or after Friday 25 Dec 2026 is the 28th.
        assertEquals(listOf("2026-12-28"), days("Mon~>=25Dec", "2026-01-01", to = "2026-12-31"))
    }

    @Test
    fun moonAndSun() {
        assertEquals(listOf("2026-01-03", "2026-02-01", "2026-03-03"), days("Moon(FULL)", "2026-01-01", to = "2026-03-31"))
        assertEquals(listOf("2026-01-18"), days("Moon(NEW)", "2026-01-01", to = "2026-01-31"))
        // Sunrise needs a place; this engine is given central London coordinates and the London
        // zone, so the time is local.
        val london = EventEngine("", listOf("SUNRISE"), LocalDate(2026, 6, 21), place = GeoPoint(51.5, -0.13), timeZone = TimeZone.of("Europe/London"))
        val rise = london.outputsBetween(LocalDate(2026, 6, 21), LocalDate(2026, 6, 21)).single().time!!
        // A six-minute window around the expected midsummer sunrise allows for differences in the
        // sun calculation.
        assertTrue(rise in LocalTime(4, 40)..LocalTime(4, 46), "$rise")
        // The same rule with no place produces nothing rather than a made-up time.
        assertTrue(EventEngine("", listOf("SUNRISE"), LocalDate(2026, 6, 21)).occurrencesBetween(LocalDate(2026, 6, 21), LocalDate(2026, 6, 30)).isEmpty())
        // A sun clause nested in an offset and an intersection is still detected.
        assertTrue(RuleFactory.needsPlace("SUNSET-P30Minute__&__Fri"))
    }

    @Test
    fun withinDayRules() {
        // Two-hour steps from 09:00 to 17:00 inclusive, on weekdays only; Sunday 1 March drops
        // out, leaving Monday the 2nd.
        assertEquals(listOf("2026-03-02T09:00", "2026-03-02T11:00", "2026-03-02T13:00", "2026-03-02T15:00", "2026-03-02T17:00"),
            outputs("Hourly2(09:00..17:00)__&__WD", "2026-03-01", "2026-03-02"))
        // A step that does not divide a day runs on across midnight.
        assertEquals(listOf("2026-03-01T20:00", "2026-03-02T03:00"), outputs("Hourly7", "2026-03-01", "2026-03-02", LocalTime(20, 0)).take(2))
        // Two clock times on 2 March, with the 13:00 time excluded afterwards, leave 09:00.
        assertEquals(listOf("2026-03-02T09:00"), outputs("(09:00.13:00)__&__2026-03-02, !2026-03-02T13:00", "2026-03-01", "2026-03-03"))
        // A clock time moved past midnight lands on the next day.
        assertEquals(listOf("2026-03-01T00:30", "2026-03-02T00:30"), outputs("23:30+P1Hour", "2026-03-01", "2026-03-02"))
    }

    @Test
    fun singleClausesThroughTheFactory() {
        // A single clause goes through the factory alone, without an engine; NEXT moves 31
        // February on to 3 March.
        val rule = RuleFactory.getRuleForString("31Month(NEXT)", LocalDate(2026, 1, 1))!!
        assertEquals(listOf(LocalDate(2026, 1, 31), LocalDate(2026, 3, 3)), rule.occurrencesBetween(LocalDate(2026, 1, 1), LocalDate(2026, 3, 10)).dates)
        // With a provider, a category name followed by a member becomes a `CategoryRule` limited
        // to that member's dates.
        val category = RuleFactory.getRuleForString("BankHolidays(Christmas)", LocalDate(2026, 1, 1), holidays)
        assertTrue(category is CategoryRule)
        assertEquals(listOf(LocalDate(2026, 12, 25)), category.occurrencesBetween(LocalDate(2026, 1, 1), LocalDate(2026, 12, 31)).dates)
        assertEquals("every Monday", RuleFactory.getRuleForString("Mon", LocalDate(2026, 1, 1))!!.ruleToNL())
        // Each clause adds its own line of text, so the exclusion follows the pattern on a second
        // line.
        assertEquals("every weekday\nexcluding bank holidays", RuleFactory.getRuleForString("WD, !BankHolidays", LocalDate(2026, 1, 1))!!.ruleToNL())
        // Blank text gives no rule.
        assertNull(RuleFactory.getRuleForString(" ", LocalDate(2026, 1, 1)))
        assertEquals("Every hour, every weekday", RuleFactory.getRuleForString("Hourly__&__WD", LocalDate(2026, 1, 1))!!.ruleToNL())
    }

    @Test
    fun ruleOutputIsItsOwnRule() {
        // An output with a time prints as date `T` time and parses back to an equal value.
        val at = RuleOutput(LocalDate(2026, 3, 6), LocalTime(9, 0))
        assertEquals("2026-03-06T09:00", at.toString())
        assertEquals(at, RuleOutput.parseOrNull(at.toString().uppercase()))
        assertEquals(RuleOutput(LocalDate(2026, 3, 6)), RuleOutput.parse("2026-03-06"))
        assertNull(RuleOutput.parseOrNull("Mon"))
        // A date-only output sorts before the same date with a time.
        assertTrue(RuleOutput(LocalDate(2026, 3, 6)) < at)
    }
}
