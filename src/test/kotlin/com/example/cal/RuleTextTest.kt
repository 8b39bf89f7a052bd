/*
 * Covers the text helpers that take rule strings apart and put them back together, without
 * evaluating any dates. They split at top-level commas; separate hand-picked dates after a
 * semicolon from the pattern; read and write start, end and count bounds as a brace group; parse
 * `ENDS_AFTER` counts and lengths; rewrite older spellings; and map missing-day policies to their
 * suffixes. Most tests check round trips, so writing then reading a piece returns what went in.
 */
package com.example.cal

import com.example.cal.enums.MissingDayPolicy
import com.example.cal.rules.utils.Bounds
import com.example.cal.rules.utils.EndsAfter
import com.example.cal.rules.utils.GroupBounds
import com.example.cal.rules.utils.ManualDates
import com.example.cal.rules.utils.RuleSpelling
import com.example.cal.rules.utils.splitTopLevel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Pure string tests; nothing here depends on dates being computed.
 */
class RuleTextTest {
    @Test
    fun topLevelSplitKeepsBracketsWhole() {
        // Commas inside braces or parentheses do not split, and spaces around each top-level piece
        // are dropped.
        assertEquals(listOf("Wed", "{Fri, ENDS_ON(2026-09-18)}", "Moon(40..60, WANING)", "!BankHolidays"),
            splitTopLevel("Wed,{Fri, ENDS_ON(2026-09-18)} , Moon(40..60, WANING),!BankHolidays"))
        assertEquals(emptyList(), "  ".splitTopLevel())
    }

    @Test
    fun handPickedDatesSplitFromThePatternAndBack() {
        // Pairs include an empty pattern and an empty hand-picked part, so joining and splitting
        // must cope with either side missing.
        for ((p, m) in listOf("Mon, Wed" to "2026-03-07, !2026-03-09", "2026-03-06" to "2026-03-10", "" to "2026-03-06", "WD" to "")) {
            val rule = ManualDates.join(p, m)
            assertEquals(ManualDates.Split(p, m), ManualDates.split(rule))
            assertEquals(splitTopLevel(p) + splitTopLevel(m), splitTopLevel(rule))
        }
        assertEquals("", ManualDates.join("", ""))
        // Dates in the comma list without the semicolon separator are not treated as hand-picked.
        assertFalse(ManualDates.split("Mon, 2026-03-07").hasManual)
        assertEquals("Mon", ManualDates.strip("Mon; 2026-03-07"))
    }

    @Test
    fun boundsAreWrittenIntoGroupsAndReadBack() {
        val bounded = "{Day, STARTS_ON(2026-03-01), ENDS_ON(2026-03-31)}"
        assertEquals(Bounds(LocalDate(2026, 3, 1), LocalDate(2026, 3, 31)), GroupBounds.of(bounded))
        assertEquals("Day", GroupBounds.unbounded(bounded))
        assertEquals(bounded, GroupBounds.bounded(GroupBounds.unbounded(bounded), GroupBounds.of(bounded)))
        // A count bound wraps the clauses in a group that ends with `ENDS_AFTER`.
        assertEquals("{Mon, !2026-03-09, ENDS_AFTER(10)}", GroupBounds.bounded("Mon, !2026-03-09", Bounds(count = 10)))
        // Only literal dates with just a start bound come back unchanged, with no group added.
        assertEquals("2026-03-06, !2026-03-09", GroupBounds.bounded("2026-03-06, !2026-03-09", Bounds(start = LocalDate(2026, 3, 1))))
        // An end with a clock time is written as a date-time inside `ENDS_ON`, and the next line
        // reads that time back.
        assertEquals("{Hourly, ENDS_ON(2026-03-06T17:30)}", GroupBounds.bounded("Hourly", Bounds(end = LocalDate(2026, 3, 6), endTime = LocalTime(17, 30))))
        assertEquals(LocalTime(17, 30), GroupBounds.of("{Hourly, ENDS_ON(2026-03-06T17:30)}").endTime)
        // A bound inside one group among several still makes the result non-empty.
        val segmented = GroupBounds.of("Wed, {Fri, ENDS_ON(2026-09-18)}")
        assertTrue(!segmented.isEmpty && segmented.isEmpty().not())
        assertTrue(Bounds.NONE.isEmpty)
        assertTrue(GroupBounds.isBound("ENDS_AFTER(P7Day)") && !GroupBounds.isBound("Mon"))
    }

    @Test
    fun endsAfterCountsOrLengths() {
        // A count round-trips through the writer and reader; a length does not read as a count.
        assertEquals(10, EndsAfter.parse(EndsAfter.clause(10)))
        assertNull(EndsAfter.parse("ENDS_AFTER(P7Day)"))
        val span = EndsAfter.parseDuration("ENDS_AFTER(P7Day)")!!
        assertEquals(7, span.amount)
        assertEquals("Day", span.unit.name)
        // A period in years does not match as an `ENDS_AFTER` clause.
        assertFalse(EndsAfter.matches("ENDS_AFTER(P7Year)"))
    }

    @Test
    fun olderSpellingsAreModernised() {
        // Exclusions written with a leading minus become `!`, spacing after commas is normalised,
        // `MOON` is recased, and `~=` becomes `~`.
        assertEquals("Mon, !Tag(Work), Moon(FULL), WD~25Dec", RuleSpelling.modernise("Mon,-Tag(Work),MOON(FULL),WD~=25Dec"))
        // Rewriting also reaches inside groups and leaves the part after the semicolon as it was.
        assertEquals("-1Sat, {Day__OF__LENT, !Messages}; 2026-03-07", RuleSpelling.modernise("-1Sat, {DAY__OF__LENT, -Messages}; 2026-03-07"))
        val modern = "Wed, {Fri, ENDS_ON(2026-09-18)}, !BankHolidays"
        // Text already in the current form must pass through unchanged.
        assertEquals(modern, RuleSpelling.modernise(modern))
    }

    @Test
    fun missingDayPolicySuffixes() {
        // Each policy's suffix, with its parentheses removed, must map back to the same policy.
        for (p in MissingDayPolicy.entries) {
            assertEquals(p, MissingDayPolicy.fromSuffix(MissingDayPolicy.suffixFor(p).removeSurrounding("(", ")")))
        }
        // SKIP has no suffix, so a clause without one means skip.
        assertEquals("", MissingDayPolicy.suffixFor(MissingDayPolicy.SKIP))
    }
}
