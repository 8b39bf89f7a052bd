/*
 * Checks the rules of an EventSeries and its occurrences. These cover how far spans reach, which
 * day an end at midnight belongs to, when one occurrence stands in for another and where inner
 * events sit within their host. They also cover how visibility falls back from the item to its
 * tags and base, how an edit reaches customised days, how tag defaults combine and report
 * conflicts, how a one-off is moved, and how hosts and inner events refer to each other. Each test
 * builds its series through the `series` helper and then changes only what it needs.
 */
package com.ralrazo.models

import com.example.cal.RuleOutput
import com.ralrazo.data_classes.Duration
import com.ralrazo.ui.colours.Colour
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SeriesRulesTest {
    /**
     * 4 May 2026, the start date of every series built here.
     */
    private val day = LocalDate(2026, 5, 4)

    /**
     * Builds a floating series on `day`, by default from 09:00 to 10:00 and one hour long, with no
     * span end date.
     */
    private fun series(
        id: String = "s",
        start: LocalTime = LocalTime(9, 0),
        end: LocalTime = LocalTime(10, 0),
        endDay: LocalDate = day,
        duration: Duration = Duration(hours = 1),
        kind: CalendarItemKind = CalendarItemKind.Event,
        spanEnd: LocalDate? = null,
    ) = EventSeries(
        id = id, title = "Stand-up",
        startAnchor = DateTimeAnchor.floating(day, start),
        endAnchor = DateTimeAnchor.floating(endDay, end),
        startDate = day, spanEndDate = spanEnd, duration = duration, kind = kind,
    )

    @Test
    fun spansReachTheirLastDay() {
        // A time period running from 4 May to 6 May.
        val period = series(kind = CalendarItemKind.TimePeriod, spanEnd = LocalDate(2026, 5, 6))
        // The span is 6 minus 4, which is 2 days, so an occurrence starting on 1 June ends on 3
        // June.
        assertEquals(LocalDate(2026, 6, 3), period.spanEndDateFor(LocalDate(2026, 6, 1)))
        val overnight = series(start = LocalTime(22, 0), end = LocalTime(2, 0), endDay = LocalDate(2026, 5, 5), duration = Duration(hours = 4))
        // From 22:00 to 02:00 the next day crosses one midnight, so the span is 1 day.
        assertEquals(1, spanLengthDays(overnight))
        // The longest of 0 and 1 is 1.
        assertEquals(1, listOf(series(), overnight).longestSpanDays())
    }

    @Test
    fun anEndAtMidnightBelongsToTheDayBefore() {
        // 22:00 plus 2 hours ends exactly at midnight.
        val toMidnight = series(start = LocalTime(22, 0), duration = Duration(hours = 2))
        // Ending exactly at midnight keeps the end on the start day.
        assertEquals(day, EventInstance(toMidnight, day).effectiveEndDate())
        // 22:00 plus 3 hours ends at 01:00 on 5 May.
        val pastMidnight = series(start = LocalTime(22, 0), duration = Duration(hours = 3))
        val instance = EventInstance(pastMidnight, day)
        assertEquals(LocalDate(2026, 5, 5), instance.effectiveEndDate())
        // It ends on 5 May, so it meets a range that starts on that day.
        assertTrue(instance.intersects(LocalDate(2026, 5, 5), LocalDate(2026, 5, 9)))
        // It does not meet a range that starts on 6 May.
        assertFalse(instance.intersects(LocalDate(2026, 5, 6), LocalDate(2026, 5, 9)))
    }

    @Test
    fun aVariantOccurrenceStandsInForTheSameDayAndTime() {
        val untimed = RuleOutput(day)
        val nine = RuleOutput(day, LocalTime(9, 0))
        // A date-only output stands in for any time on that day.
        assertTrue(untimed.standsInFor(nine))
        assertTrue(nine.standsInFor(nine))
        // Two different times on the same day do not stand in for each other.
        assertFalse(nine.standsInFor(RuleOutput(day, LocalTime(17, 0))))
        // Different days never match.
        assertFalse(untimed.standsInFor(RuleOutput(LocalDate(2026, 5, 5))))
    }

    @Test
    fun innerEventsFallAtTheirOffsetInTheHost() {
        // The host starts at 09:00 and lasts two hours, so it ends at 11:00.
        val host = series(duration = Duration(hours = 2))
        val start = host.startOn(RuleOutput(day))
        // Anchored from the start with a 30-minute offset, 09:00 plus 30 minutes gives 09:30.
        val afterStart = series(id = "i").copy(innerAnchor = InnerEventAnchor.FromStart, innerAnchorOffsetMinutes = 30)
        assertEquals(RuleOutput(day, LocalTime(9, 30)), anchoredPosition(afterStart, false, day, day, start, 120))
        val beforeEnd = series(id = "j").copy(innerAnchor = InnerEventAnchor.FromEnd, innerAnchorOffsetMinutes = 15)
        // Anchored from the end with a 15-minute offset, 11:00 minus 15 minutes gives 10:45.
        assertEquals(RuleOutput(day, LocalTime(10, 45)), anchoredPosition(beforeEnd, false, day, day, start, 120))
        // A series with no inner anchor gets no position.
        assertNull(anchoredPosition(series(id = "k"), false, day, day, start, 120))
        val lastDay = series(id = "l", start = LocalTime(8, 0)).copy(innerAnchor = InnerEventAnchor.FromEnd, innerAnchorOffsetDays = 1)
        // For a span from 4 to 10 May, one day back from the end is 9 May, and the inner event
        // keeps its own 08:00.
        assertEquals(RuleOutput(LocalDate(2026, 5, 9), LocalTime(8, 0)), anchoredPosition(lastDay, true, day, LocalDate(2026, 5, 10), start, 0))
        // From the start: 6 May minus 4 May is 2 days.
        assertEquals(2, offsetDaysFor(InnerEventAnchor.FromStart, LocalDate(2026, 5, 6), day, LocalDate(2026, 5, 10)))
        // From the end: 10 May minus 6 May is 4 days.
        assertEquals(4, offsetDaysFor(InnerEventAnchor.FromEnd, LocalDate(2026, 5, 6), day, LocalDate(2026, 5, 10)))
    }

    @Test
    fun visibilityFallsBackToTagsThenBase() {
        // The tag hides the month view only.
        val hidingTag = EventTag("t", "Private", defaults = TagDefaults(visibility = ViewVisibility(month = Visibility.HIDDEN)))
        val tagged = series().copy(tags = listOf(hidingTag))
        assertFalse(tagged.resolveVisibility(CalendarView.MONTH))
        assertTrue(tagged.resolveVisibility(CalendarView.WEEK))
        // The series's own setting wins over its tag's setting.
        val ownSetting = tagged.copy(visibility = ViewVisibility.ALL_VISIBLE)
        assertTrue(ownSetting.resolveVisibility(CalendarView.MONTH))
        val base = series(id = "base").copy(visibility = ViewVisibility(day = Visibility.HIDDEN))
        val variant = series(id = "v")
        // The variant sets no visibility of its own, so it takes the hidden day view from its
        // base.
        base.addVariantEvent(variant)
        assertFalse(variant.resolveVisibility(CalendarView.DAY))
        // settledAgainst fills the fields set to inherit from the base's values.
        assertEquals(ViewVisibility(day = Visibility.HIDDEN), ViewVisibility.ALL_INHERIT.settledAgainst(base.visibility))
    }

    @Test
    fun anEditReachesCustomisedDaysExceptTheirOwnKeptValues() {
        val base = series()
        val day1 = series(id = "d1").copy(title = "Own title")
        val day2 = series(id = "d2")
        val edited = base.copy(title = "New title").withTime(LocalTime(11, 0))
        // The changed fields are listed as Title, then StartTime.
        assertEquals(listOf(DeltaField.Title, DeltaField.StartTime), DeltaField.changed(base, edited))
        // Title is kept on this day, so only the new start time reaches it.
        val kept = day1.applyingDelta(base, edited, setOf(DeltaField.Title))
        assertEquals("Own title", kept.title)
        assertEquals(LocalTime(11, 0), kept.time)
        // With nothing kept, the new title reaches the day too.
        assertEquals("New title", day1.applyingDelta(base, edited).title)
        val counts = ownValueCounts(base, edited, listOf(day1, day2))
        // Only d1 has its own title, and neither day has its own start time, so Title with d1 is
        // the only count.
        assertEquals(listOf(OwnValueCount(DeltaField.Title, setOf("d1"))), counts)
        val joined = combinedCounts(counts, listOf(OwnValueCount(DeltaField.Title, setOf("d3")), OwnValueCount(DeltaField.Place, setOf("d4"))))
        // Counts for the same field are merged by joining their ids, and new fields are added
        // after them.
        assertEquals(listOf(OwnValueCount(DeltaField.Title, setOf("d1", "d3")), OwnValueCount(DeltaField.Place, setOf("d4"))), joined)
    }

    @Test
    fun tagsCombineAndReportTheirConflicts() {
        val work = EventTag("w", "Work", defaults = TagDefaults(defaultStartTime = LocalTime(9, 0), excludedMembers = setOf("m1")))
        val gym = EventTag("g", "Gym", defaults = TagDefaults(defaultStartTime = LocalTime(7, 0), isAllDay = false))
        val combined = combineTagDefaults(listOf(work, gym))
        // Both tags set a default start time, and to different values, so that field conflicts;
        // the other fields are set by only one tag each.
        assertEquals(listOf("defaultStartTime"), combined.conflicts)
        // A field in conflict resolves to null.
        assertNull(combined.resolve().defaultStartTime)
        // Only the gym tag sets isAllDay, so its value stands.
        assertEquals(false, combined.resolve().isAllDay)
        assertTrue(combineTagDefaults(listOf(work, EventTag.fixed("x", "X", Colour(1, 2, 3)))).conflicts.isEmpty())
        // EventTag.none and the duplicate are removed.
        assertEquals(listOf(work), listOf(EventTag.none, work, work).normalisedTags())
        // A series with no tags reports EventTag.none.
        assertEquals(listOf(EventTag.none), series().tagsOrNoTag())
        assertEquals(setOf("m1"), listOf(work, gym).excludedByTags())
    }

    @Test
    fun movingAOneOffShiftsItsDatesAndRule() {
        // The one-off's rule is its date in ISO form, and its span ends one day later.
        val oneOff = series().copy(dslRule = day.toString(), spanEndDate = LocalDate(2026, 5, 5))
        val moved = oneOff.movedTo(LocalDate(2026, 5, 7))
        assertEquals("2026-05-07", moved.dslRule)
        // The one-day span is kept, so moving to 7 May makes it end on 8 May.
        assertEquals(LocalDate(2026, 5, 8), moved.spanEndDate)
        assertEquals(LocalDate(2026, 5, 7), moved.startAnchor.date)
        // A rule that is not a date is left unchanged.
        assertEquals("Mon", series().copy(dslRule = "Mon").movedTo(LocalDate(2026, 5, 7)).dslRule)
    }

    @Test
    fun hostsAndInnerEventsPointAtEachOtherWithoutLoopingInEquality() {
        val host = series(id = "host")
        val inner = series(id = "inner")
        host.addInnerEvent(inner)
        // Adding an equal copy does not add a second inner event.
        host.addInnerEvent(inner.copy())
        assertEquals(1, host.innerEvents.size)
        assertEquals(host, inner.outerEvent)
        val twin = series(id = "host").apply { addInnerEvent(series(id = "inner")) }
        // Equality takes in the inner events without following their link back to the host, so a
        // separately built twin is equal and hashes the same.
        assertEquals(twin, host)
        assertEquals(twin.hashCode(), host.hashCode())
    }
}
