/*
 * Checks calendar arithmetic on Month: lengths including leap years, last days, stepping across
 * year ends, ordering, membership and titles. It also checks that TreeSet keeps its comparator's
 * order and holds just one element per rank. Last, it checks that an alert set sorts by day offset
 * and clock time, then by id.
 */
package com.ralrazo.models

import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CalendarUnitsTest {
    @Test
    fun monthsHaveTheirLengthsAndLastDays() {
        // 2024 is a leap year, so February has 29 days.
        assertEquals(29, Month(2, 2024).length)
        assertEquals(28, Month(2, 2026).length)
        // 2100 is divisible by 100 but not by 400, so it is not a leap year.
        assertEquals(28, Month(2, 2100).length)
        assertEquals(31, Month(12, 2026).length)
        assertEquals(LocalDate(2026, 4, 30), Month(4, 2026).lastDay())
        // days() gives one date for each day of the month.
        assertEquals(30, Month(4, 2026).days().size)
    }

    @Test
    fun monthsStepAcrossYearsAndOrder() {
        // Stepping past December wraps to January of the next year.
        assertEquals(Month(1, 2027), Month(12, 2026).next())
        assertEquals(Month(12, 2025), Month(1, 2026).previous())
        // Months compare by year first, then by month.
        assertTrue(Month(12, 2025) < Month(1, 2026))
        assertEquals(Month(3, 2026), Month.of(LocalDate(2026, 3, 31)))
        assertTrue(LocalDate(2026, 3, 31) in Month(3, 2026))
        // Membership checks the year as well as the month.
        assertFalse(LocalDate(2025, 3, 31) in Month(3, 2026))
        assertEquals("March 2026", Month(3, 2026).title())
    }

    @Test
    fun treeSetKeepsComparatorOrderAndOneOfEachRank() {
        // The comparator ranks strings by length only, so strings of equal length count as equal.
        val set = TreeSet<String>(compareBy { it.length })
        set.add("ccc")
        set.add("a")
        set.add("bb")
        // Same length ranks equal, so the first one stays.
        assertFalse(set.add("zz"))
        // The set iterates in comparator order, not in the order items were added.
        assertEquals(listOf("a", "bb", "ccc"), set.toList())
        set.remove("bb")
        assertEquals(listOf("a", "ccc"), set.toList())
        // Without a comparator, the set uses natural order.
        assertEquals(listOf(1, 2, 3), TreeSet<Int>().apply { addAll(listOf(3, 1, 2)) }.toList())
    }

    @Test
    fun alertSetsOrderByClockTimeThenId() {
        val set = emptyAlertSet()
        set.add(EventAlert(id = "b", time = com.ralrazo.data_classes.TimeWithDays(kotlinx.datetime.LocalTime(9, 0))))
        set.add(EventAlert(id = "a", time = com.ralrazo.data_classes.TimeWithDays(kotlinx.datetime.LocalTime(9, 0))))
        set.add(EventAlert(id = "c", time = com.ralrazo.data_classes.TimeWithDays(kotlinx.datetime.LocalTime(18, 0), -1)))
        set.add(EventAlert(id = "d"))
        // "c" comes first because its day offset of -1 puts it on the evening before. "d", which
        // has no clock time set, comes next. "a" and "b" tie at 09:00 and are ordered by id.
        assertEquals(listOf("c", "d", "a", "b"), set.map { it.id })
    }
}
