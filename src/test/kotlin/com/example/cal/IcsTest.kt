/*
 * Checks the ICS layer from end to end. Calendar text is parsed into events in a chosen local zone
 * and written back, and RRULEs are turned into rule clauses and back again. Clause rules are
 * exported either as native RRULEs or as listed dates. Series are expanded into dates and
 * occurrences, and within-day repeats are split into separate series and joined again. The first
 * two tests share the London zone and the sample text. The later tests build their inputs inline
 * and parse rules in UTC.
 */
package com.example.cal

import com.example.cal.ics.ByDayEntry
import com.example.cal.ics.DslToRRule
import com.example.cal.ics.ExportFidelity
import com.example.cal.ics.IcsAlarm
import com.example.cal.ics.IcsAlarmAction
import com.example.cal.ics.IcsAlarmAnchor
import com.example.cal.ics.IcsCalendarParser
import com.example.cal.ics.IcsCalendarWriter
import com.example.cal.ics.IcsEvent
import com.example.cal.ics.IcsFrequency
import com.example.cal.ics.IcsRRule
import com.example.cal.ics.IcsRRuleParser
import com.example.cal.ics.IcsRecurrenceExpander
import com.example.cal.ics.IcsSubDaily
import com.example.cal.ics.IcsTimeRuleJoin
import com.example.cal.ics.UnsupportedIcsRRuleException
import com.example.cal.ics.toDslRules
import com.example.cal.ics.toRRuleString
import com.example.cal.time.TimeExpression
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone

class IcsTest {
    /**
     * The zone that parsed times are converted into; the Paris times in the sample are read as
     * London times.
     */
    private val london = TimeZone.of("Europe/London")

    /**
     * Two events. The first has an escaped comma, a TZID start and end, a weekly rule with UNTIL,
     * a timed EXDATE, a date-only RDATE, an escaped newline, two categories, and two alarms, one
     * tied to the end. The second is all-day with an end date.
     */
    private val sample = """
        BEGIN:VCALENDAR
        VERSION:2.0
        BEGIN:VEVENT
        UID:standup@example
        SUMMARY:Stand-up\, daily
        DTSTART;TZID=Europe/Paris:20260302T100000
        DTEND;TZID=Europe/Paris:20260302T101500
        RRULE:FREQ=WEEKLY;BYDAY=MO,WE,FR;UNTIL=20260331T090000Z
        EXDATE;TZID=Europe/Paris:20260304T100000
        RDATE;VALUE=DATE:20260307
        LOCATION:Room 1
        DESCRIPTION:Line one\nline two
        CATEGORIES:Work,Team
        BEGIN:VALARM
        ACTION:AUDIO
        TRIGGER:-PT15M
        END:VALARM
        BEGIN:VALARM
        ACTION:DISPLAY
        TRIGGER;RELATED=END:PT5M
        END:VALARM
        END:VEVENT
        BEGIN:VEVENT
        UID:holiday@example
        SUMMARY:Trip
        DTSTART;VALUE=DATE:20260810
        DTEND;VALUE=DATE:20260813
        END:VEVENT
        END:VCALENDAR
    """.trimIndent()

    @Test
    fun readsEventsWithZonesRepeatsAndAlarms() {
        val (standup, trip) = IcsCalendarParser.parse(sample, london)
        assertEquals("Stand-up, daily", standup.title)
        // 10:00 in Paris is 09:00 in London in early March, because Paris is at UTC+1 and London
        // at UTC+0.
        assertEquals(LocalTime(9, 0), standup.startTime)
        // 10:15 minus 10:00 gives 15 minutes.
        assertEquals(15, standup.durationMinutes)
        assertEquals(LocalDate(2026, 3, 31), standup.rrule!!.until)
        // The EXDATE at 10:00 Paris time is kept as its date alone.
        assertEquals(listOf(LocalDate(2026, 3, 4)), standup.exDates)
        assertEquals(listOf(LocalDate(2026, 3, 7)), standup.rDates)
        assertEquals("Line one\nline two", standup.description)
        assertEquals(listOf("Work", "Team"), standup.categories)
        // -PT15M becomes -15 anchored to the start. RELATED=END with PT5M becomes +5 anchored to
        // the end.
        assertEquals(
            listOf(IcsAlarm(IcsAlarmAction.Audio, -15, IcsAlarmAnchor.Start), IcsAlarm(IcsAlarmAction.Display, 5, IcsAlarmAnchor.End)),
            standup.alarms,
        )
        // The DTEND of an all-day event is kept as written, 13 August, and the event has no start
        // time.
        assertTrue(trip.allDay && trip.dtEnd == LocalDate(2026, 8, 13) && trip.startTime == null)
        // MO, WE and FR become one clause each, and each excluded date becomes a clause that
        // starts with "!". UNTIL does not appear among the clauses.
        assertEquals(listOf("Mon", "Wed", "Fri", "!2026-03-04"), standup.rrule!!.toDslRules(standup.exDates))
    }

    @Test
    fun writtenCalendarReadsBackTheSame() {
        val events = IcsCalendarParser.parse(sample, london)
        val text = IcsCalendarWriter.write(events, LocalDateTime(2026, 1, 1, 12, 0))
        // Lines are measured in UTF-8 bytes, so folding must count bytes rather than characters.
        assertTrue(text.lines().all { it.toByteArray().size <= 76 })
        val again = IcsCalendarParser.parse(text, london)
        // The time zone is cleared on both sides, so the round trip must keep every other field.
        assertEquals(events.map { it.copy(timeZone = null) }, again.map { it.copy(timeZone = null) })
        // Characters outside the basic plane count by their UTF-8 size when a line is folded.
        val party = events.first().copy(description = "\uD83C\uDF89".repeat(40))
        // 40 emoji at 4 UTF-8 bytes each make 160 bytes, which is enough to need several folds.
        assertTrue(IcsCalendarWriter.write(listOf(party), LocalDateTime(2026, 1, 1, 12, 0)).lines().all { it.toByteArray().size <= 76 })
        // A date added at a time of its own is written at that time alone.
        val later = IcsCalendarParser.parse(sample.replace("RDATE;VALUE=DATE:20260307", "RDATE;TZID=Europe/Paris:20260307T150000"), london)
        assertEquals(later.map { it.copy(timeZone = null) }, IcsCalendarParser.parse(IcsCalendarWriter.write(later, LocalDateTime(2026, 1, 1, 12, 0)), london).map { it.copy(timeZone = null) })
    }

    @Test
    fun brokenTextIsNotACalendar() {
        // Text with no calendar structure at all.
        assertFailsWith<IllegalArgumentException> { IcsCalendarParser.parse("hello", london) }
        // An event that has a UID but no DTSTART.
        assertFailsWith<IllegalArgumentException> { IcsCalendarParser.parse("BEGIN:VCALENDAR\nBEGIN:VEVENT\nUID:x\nEND:VEVENT\nEND:VCALENDAR", london) }
        // The calendar and the event are never closed.
        assertFailsWith<IllegalArgumentException> { IcsCalendarParser.parse("BEGIN:VCALENDAR\nBEGIN:VEVENT\nDTSTART:20260101\n", london) }
        // A rule with no FREQ part.
        assertFailsWith<IllegalArgumentException> { IcsRRuleParser.parse("INTERVAL=2", london) }
    }

    @Test
    fun rrulesBecomeRuleClauses() {
        fun dsl(value: String) = IcsRRuleParser.parse(value, TimeZone.UTC).toDslRules()
        assertEquals(listOf("Day"), dsl("FREQ=DAILY"))
        // All five weekdays together become the single clause WD.
        assertEquals(listOf("WD"), dsl("FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR"))
        // An INTERVAL is added to the end of each day clause.
        assertEquals(listOf("Mon2", "Fri2"), dsl("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,FR"))
        assertEquals(listOf("-1Fri"), dsl("FREQ=MONTHLY;BYDAY=-1FR"))
        // BYSETPOS=-1 over the weekdays means the last weekday of the month.
        assertEquals(listOf("-1WD"), dsl("FREQ=MONTHLY;BYDAY=MO,TU,WE,TH,FR;BYSETPOS=-1"))
        // BYDAY and BYMONTHDAY together become an intersection joined by __&__, that is Friday the
        // 13th.
        assertEquals(listOf("13Month__&__Fri"), dsl("FREQ=MONTHLY;BYDAY=FR;BYMONTHDAY=13"))
        assertEquals(listOf("25Dec"), dsl("FREQ=YEARLY;BYMONTH=12;BYMONTHDAY=25"))
        assertEquals(listOf("2__Tue__OF__Mar3"), dsl("FREQ=YEARLY;INTERVAL=3;BYMONTH=3;BYDAY=2TU"))
        // BYEASTER=-2 is two days before Easter.
        assertEquals(listOf("Easter(GOOD_FRIDAY)"), dsl("FREQ=YEARLY;BYEASTER=-2"))
        // BYMONTH on a daily rule becomes a separate LIMIT clause rather than part of the day
        // clause.
        assertEquals(listOf("Day", "LIMIT(Jan.Mar)"), dsl("FREQ=DAILY;BYMONTH=1,3"))
        // As an exclusion, the BYMONTH joins the day with __&__ and the clause gets a "!" prefix.
        assertEquals(listOf("!Sat__&__Jan"), IcsRRuleParser.parse("FREQ=WEEKLY;BYDAY=SA;BYMONTH=1", TimeZone.UTC).toDslRules(isExclusion = true))
        assertFailsWith<UnsupportedIcsRRuleException> { dsl("FREQ=YEARLY;BYYEARDAY=100") }
        assertFailsWith<UnsupportedIcsRRuleException> { dsl("FREQ=HOURLY") }
        // Every generated clause is a rule the engine reads.
        assertTrue(RuleFactory.isStructurallyValid(dsl("FREQ=YEARLY;BYWEEKNO=5;BYDAY=MO,FR").joinToString(", ")))
    }

    @Test
    fun rruleTextRoundTrips() {
        val rule = IcsRRule(IcsFrequency.WEEKLY, byDay = listOf(ByDayEntry(dayOfWeek = DayOfWeek.FRIDAY)), until = LocalDate(2024, 9, 26))
        // With a start time given, UNTIL is written as that date at 13:00 with no zone suffix.
        assertEquals("FREQ=WEEKLY;BYDAY=FR;UNTIL=20240926T130000", rule.toRRuleString(LocalTime(13, 0)))
        assertEquals(rule, IcsRRuleParser.parse(rule.toRRuleString(null), TimeZone.UTC))
        // MONTHLY, interval 2, last Saturday, 5 times, with the week starting on Sunday; every
        // field must survive the round trip.
        val monthly = IcsRRule(IcsFrequency.MONTHLY, 2, byDay = listOf(ByDayEntry(-1, DayOfWeek.SATURDAY)), count = 5, wkst = DayOfWeek.SUNDAY)
        assertEquals(monthly, IcsRRuleParser.parse(monthly.toRRuleString(null), TimeZone.UTC))
    }

    @Test
    fun rulesBecomeRRulesOrWrittenOutDates() {
        val start = LocalDate(2026, 3, 1)
        val horizon = LocalDate(2027, 3, 1)
        // 1 March 2026 is a Sunday, so the first Monday, 2 March, becomes dtStart. The added
        // Saturday the 7th becomes an RDATE and the removed Monday the 9th becomes an EXDATE.
        val weekly = DslToRRule.translate("Mon, Wed; 2026-03-07, !2026-03-09", start, horizon)
        assertEquals(ExportFidelity.NATIVE, weekly.fidelity)
        assertEquals("FREQ=WEEKLY;BYDAY=MO,WE", weekly.rrule!!.toRRuleString(null))
        assertEquals(LocalDate(2026, 3, 2), weekly.dtStart)
        assertEquals(listOf(LocalDate(2026, 3, 9)), weekly.exDates)
        assertEquals(listOf(LocalDate(2026, 3, 7)), weekly.rDates)
        // 2Tue3 is the second Tuesday every 3 months, and ENDS_AFTER(4) becomes COUNT=4.
        val bounded = DslToRRule.translate("{2Tue3, ENDS_AFTER(4)}", start, horizon)
        assertEquals("FREQ=MONTHLY;INTERVAL=3;BYDAY=2TU;COUNT=4", bounded.rrule!!.toRRuleString(null))
        // Returns 3 March for any category and no dates for any member.
        val holidays = object : CategoryDateProvider {
            override fun getDatesForCategory(category: String) = listOf(LocalDate(2026, 3, 3))
            override fun getDatesForMember(category: String, member: String) = emptyList<LocalDate>()
        }
        // Removing a category has no RRULE form, so the dates are listed. The weekdays from 1 to 8
        // March are the 2nd to the 6th, and dropping the 3rd leaves 2, 4, 5 and 6. The first of
        // these becomes dtStart and the others become RDATEs.
        val written = DslToRRule.translate("WD, !BankHolidays", start, LocalDate(2026, 3, 8), categoryDateProvider = holidays)
        assertEquals(ExportFidelity.ENUMERATED, written.fidelity)
        assertNull(written.rrule)
        assertEquals(LocalDate(2026, 3, 2), written.dtStart)
        assertEquals(listOf(4, 5, 6).map { LocalDate(2026, 3, it) }, written.rDates)
    }

    @Test
    fun aCountCountsTheRulesOwnDatesBeforeRemovedAndAddedOnes() {
        val event = IcsEvent(
            uid = "c", summary = "Class", dtStart = LocalDate(2026, 3, 2), allDay = true,
            rrule = IcsRRuleParser.parse("FREQ=WEEKLY;COUNT=3", TimeZone.UTC),
            exDates = listOf(LocalDate(2026, 3, 9)), rDates = listOf(LocalDate(2026, 4, 1)),
            rOccurrences = listOf(RuleOutput(LocalDate(2026, 4, 1))),
        )
        // COUNT=3 from Monday 2 March gives the 2nd, 9th and 16th. Removing the 9th does not pull
        // in the 23rd, and the RDATE on 1 April is added after counting.
        assertEquals(
            listOf(LocalDate(2026, 3, 2), LocalDate(2026, 3, 16), LocalDate(2026, 4, 1)),
            IcsRecurrenceExpander.expand(event, LocalDate(2026, 3, 1), TimeZone.UTC).dates,
        )
    }

    @Test
    fun withinDayRepeatsSplitAndJoin() {
        val hourly = IcsEvent(
            uid = "h", summary = "Meds", dtStart = LocalDate(2026, 3, 2), time = LocalTime(9, 0),
            rrule = IcsRRuleParser.parse("FREQ=HOURLY;INTERVAL=8;BYDAY=MO,TU,WE,TH,FR", TimeZone.UTC),
        )
        // An 8-hour step from 09:00 gives 17:00 and then 01:00, and 24 / 8 = 3 repeats each day.
        // So the times fold into Hourly8(01:00..17:00), and the weekday part stays as the day
        // rule.
        val split = IcsSubDaily.split(hourly)
        assertEquals("Hourly8(01:00..17:00)", split.timeRule.toString())
        assertEquals(listOf("WD"), split.rrule!!.toDslRules())
        assertFailsWith<UnsupportedIcsRRuleException> {
            // 24 is not a multiple of 7, so the times would not repeat each day.
            IcsSubDaily.split(hourly.copy(rrule = IcsRRuleParser.parse("FREQ=HOURLY;INTERVAL=7;BYDAY=MO", TimeZone.UTC)))
        }
        // The UID carries the series id and the time. A UID without a time is not recognised as a
        // tick.
        val uid = IcsTimeRuleJoin.uidFor("s1", LocalTime(13, 0))
        assertEquals(IcsTimeRuleJoin.Tick("s1", LocalTime(13, 0)), IcsTimeRuleJoin.parse(uid))
        assertNull(IcsTimeRuleJoin.parse("s1"))
        val daily = IcsRRuleParser.parse("FREQ=DAILY", TimeZone.UTC)
        // Two daily copies of series s1, at 09:00 and at 13:00. Only the 13:00 copy excludes 3
        // March.
        val copies = listOf(LocalTime(9, 0), LocalTime(13, 0)).map { t ->
            IcsEvent(uid = IcsTimeRuleJoin.uidFor("s1", t), summary = "Meds", dtStart = LocalDate(2026, 3, 2), time = t, rrule = daily,
                exDates = if (t.hour == 13) listOf(LocalDate(2026, 3, 3)) else emptyList())
        }
        // The copies that share s1 merge into one event, and the unrelated event stays apart.
        val joined = IcsTimeRuleJoin.join(copies + IcsEvent(uid = "other", summary = "x", dtStart = LocalDate(2026, 3, 2)))
        val series = joined.single { it.uid == "s1" }
        assertEquals(TimeExpression.at(listOf(LocalTime(9, 0), LocalTime(13, 0))), series.timeRule)
        // The exclusion is narrowed to the 13:00 occurrence on 3 March, so 09:00 on that day still
        // happens.
        assertEquals(listOf(RuleOutput(LocalDate(2026, 3, 3), LocalTime(13, 0))), series.exOccurrences)
        // From 3 March the output is 09:00 on that day, then both times on the 4th, because 13:00
        // on the 3rd is excluded.
        val expanded = IcsRecurrenceExpander.expand(series, LocalDate(2026, 3, 3), TimeZone.UTC)
        assertEquals(
            listOf("2026-03-03T09:00", "2026-03-04T09:00", "2026-03-04T13:00"),
            expanded.occurrences.take(3).map { it.toString() },
        )
    }
}
