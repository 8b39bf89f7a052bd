/*
 * Checks the Duration value type and clock-time arithmetic. A duration folds its days, hours and
 * minutes into total minutes and splits them back. Equality and hashing go by the total, and the
 * text forms are fixed. Adding a duration to a LocalTime carries whole days into a TimeWithDays
 * offset, and those offsets order times across days. The tests also check that EventHours fills in
 * whichever of start, end and length is missing from the other two.
 */
package com.ralrazo.models

import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.data_classes.asRequestString
import com.ralrazo.data_classes.formatMaxDuration
import com.ralrazo.data_classes.hours
import com.ralrazo.data_classes.minutes
import com.ralrazo.data_classes.plus
import com.ralrazo.data_classes.plusDuration
import kotlinx.datetime.LocalTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DurationAndTimeTest {
    @Test
    fun partsFoldIntoMinutesAndSplitBack() {
        // 1 day is 1440 minutes; 1440 plus 120 plus 5 gives 1565.
        assertEquals(1565, Duration(hours = 2, minutes = 5, days = 1).toTotalMinutes())
        val split = Duration.fromMinutes(1565)
        assertEquals(listOf(1, 2, 5), listOf(split.days, split.hours, split.minutes))
        // minutes(90) is normalised to 1 hour 30 minutes.
        assertEquals(Duration(hours = 1, minutes = 30), minutes(90))
        // The same length spelled two ways is one duration.
        assertEquals(Duration(minutes = 90), Duration(hours = 1, minutes = 30))
        assertEquals(Duration(minutes = 90).hashCode(), Duration(hours = 1, minutes = 30).hashCode())
        assertEquals(Duration(hours = 2), hours(2))
        // 4530 seconds is 75 minutes, which is 1 hour 15 minutes.
        assertEquals(Duration(hours = 1, minutes = 15), Duration.fromSeconds(4_530))
    }

    @Test
    fun textFormsAreTheOnesTheParsersRead() {
        // Parts that are zero are left out of the compact form.
        assertEquals("1d2h30m", Duration(hours = 2, minutes = 30, days = 1).toString())
        assertEquals("45m", Duration(minutes = 45).toString())
        // An empty duration still prints "0m".
        assertEquals("0m", Duration().toString())
        // The request form gives the total in minutes.
        assertEquals("90m", Duration(hours = 1, minutes = 30).asRequestString)
        // 36 hours splits into 1 day and 12 hours.
        assertEquals("1 day 12 hours", Duration(hours = 36).formatMaxDuration())
        assertEquals("2 hours 30 minutes", Duration(minutes = 150).formatMaxDuration())
    }

    @Test
    fun addingCarriesWholeDaysAcrossMidnight() {
        // 23:00 plus 2 hours lands at 01:00 on the next day, so the offset is 1.
        assertEquals(TimeWithDays(LocalTime(1, 0), 1), LocalTime(23, 0).plusDuration(Duration(hours = 2)))
        assertEquals(TimeWithDays(LocalTime(10, 30), 0), LocalTime(9, 0) + Duration(hours = 1, minutes = 30))
        // Whole days keep the clock time the same and add only to the offset.
        assertEquals(TimeWithDays(LocalTime(9, 0), 3), LocalTime(9, 0).plusDuration(Duration(days = 3)))
        // A negative length lands on an earlier day.
        assertEquals(TimeWithDays(LocalTime(23, 30), -1), LocalTime(0, 30).plusDuration(Duration(hours = -1)))
    }

    @Test
    fun dayOffsetsOrderTimesAcrossDays() {
        val eveningBefore = TimeWithDays(LocalTime(18, 0), -1)
        val morning = TimeWithDays(LocalTime(8, 0), 0)
        // -1 day plus 18 hours is -1440 plus 1080, which is -360.
        assertEquals(-360, eveningBefore.toMinutes())
        // 8 hours is 480 minutes.
        assertEquals(480, morning.toMinutes())
        // Ordering follows these minute totals.
        assertTrue(eveningBefore < morning)
    }

    @Test
    fun hoursFillInTheMissingField() {
        val startAndLength = EventHours(Inheritable.Set(LocalTime(9, 0)), Inheritable.Inherit, Inheritable.Set(Duration(hours = 1)))
        // 09:00 plus 1 hour fills in an end of 10:00.
        assertEquals(Inheritable.Set(LocalTime(10, 0)), startAndLength.resolved().end)
        val endAndLength = EventHours(Inheritable.Inherit, Inheritable.Set(LocalTime(1, 0)), Inheritable.Set(Duration(hours = 2)))
        // 01:00 minus 2 hours wraps to 23:00; only the clock time is kept.
        assertEquals(Inheritable.Set(LocalTime(23, 0)), endAndLength.resolved().start)
        val overnight = EventHours(Inheritable.Set(LocalTime(22, 0)), Inheritable.Set(LocalTime(2, 0)), Inheritable.Inherit)
        // From 22:00 to 02:00 crosses midnight, so the length is 4 hours, not -20.
        assertEquals(Inheritable.Set(Duration(hours = 4)), overnight.resolved().duration)
        // One field alone fixes nothing.
        val alone = EventHours(start = Inheritable.Set(LocalTime(9, 0)))
        assertEquals(alone, alone.resolved())
    }
}
