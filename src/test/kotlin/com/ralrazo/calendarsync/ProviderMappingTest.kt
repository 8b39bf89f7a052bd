/*
 * Covers three conversions. MicrosoftRecurrence turns parsed RRULEs into Graph recurrence and
 * back, returning null for rules Graph cannot hold. GoogleCalendarMapper reads Google event JSON
 * into IcsEvent, converting times into a given zone, defaulting the title, and skipping cancelled
 * events and single instances read alone. When the series is read with its instances, those
 * instances become excluded dates or overrides.
 */
package com.ralrazo.calendarsync

import com.example.cal.ics.IcsRRuleParser
import com.example.cal.ics.toRRuleString
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Reading the providers' events and repeats into the shared model, and writing repeats back. */
class ProviderMappingTest {

    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    /**
     * Every rule in these tests is parsed with TimeZone.UTC.
     */
    private fun rule(text: String) = IcsRRuleParser.parse(text, TimeZone.UTC)

    @Test
    fun outlookRepeatsGoOutAndComeBackAsTheSameRule() {
        // 11 March 2025 is a Tuesday, the second one of that month, so the start agrees with 2TU
        // and with BYMONTH=3;BYMONTHDAY=11.
        val start = LocalDate(2025, 3, 11)
        for (text in listOf(
            "FREQ=MONTHLY;BYDAY=2TU",
            "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;WKST=SU;UNTIL=20251231",
            "FREQ=YEARLY;BYMONTH=3;BYMONTHDAY=11;COUNT=5",
            "FREQ=MONTHLY;BYDAY=MO,TU,WE,TH,FR;BYSETPOS=-1",
        )) {
            // The `!!` relies on each of these rules being one Graph can hold; toGraph gives null
            // otherwise.
            val graph = MicrosoftRecurrence.toGraph(rule(text), start, "UTC")!!
            // The comparison is on the exact rule text, so the round trip must keep every part and
            // its order, including WKST, UNTIL, COUNT and BYSETPOS.
            assertEquals(text, MicrosoftRecurrence.toRRule(graph)!!.toRRuleString(null), text)
        }
    }

    @Test
    fun repeatsOutlookCannotHoldAreNotSent() {
        val start = LocalDate(2025, 3, 11)
        // Rules that give null: two month days, an hourly frequency, two different ordinal
        // weekdays in one rule, and a fifth weekday.
        for (text in listOf("FREQ=MONTHLY;BYMONTHDAY=1,15", "FREQ=HOURLY", "FREQ=MONTHLY;BYDAY=1MO,-1FR", "FREQ=MONTHLY;BYDAY=5TU")) {
            assertNull(MicrosoftRecurrence.toGraph(rule(text), start, "UTC"), text)
        }
    }

    @Test
    fun googleEventsAreReadInTheLocalZoneAndCancelledOrSingleInstancesAreSkipped() {
        // In July London is on summer time, one hour ahead of UTC, which is what the expected
        // local times below rest on.
        val zone = TimeZone.of("Europe/London")
        val timed = GoogleCalendarMapper.toIcsEvent(
            json(
                """{"id":"e1","summary":"Swim","start":{"dateTime":"2025-07-01T08:00:00Z"},
                "end":{"dateTime":"2025-07-01T09:30:00Z"},
                "recurrence":["RRULE:FREQ=WEEKLY;BYDAY=TU","EXDATE;VALUE=DATE:20250708"],
                "reminders":{"useDefault":false,"overrides":[{"method":"popup","minutes":10}]}}""",
            ),
            zone,
        )!!
        // 08:00Z read in London is 09:00 local on the same day.
        assertEquals(LocalDate(2025, 7, 1) to LocalTime(9, 0), timed.dtStart to timed.startTime)
        // 09:30Z minus 08:00Z gives 90 minutes.
        assertEquals(90, timed.durationMinutes)
        assertEquals("FREQ=WEEKLY;BYDAY=TU", timed.rrule!!.toRRuleString(null))
        // A date-only EXDATE is read as that date.
        assertEquals(listOf(LocalDate(2025, 7, 8)), timed.exDates)
        // A popup 10 minutes before the event becomes an alarm offset of -10.
        assertEquals(listOf(-10), timed.alarms.map { it.offsetMinutes })

        // Date-only start and end make the event all-day with no start time. It has no summary.
        val allDay = GoogleCalendarMapper.toIcsEvent(json("""{"id":"e2","start":{"date":"2025-08-01"},"end":{"date":"2025-08-03"}}"""), zone)!!
        assertEquals(true to null, allDay.allDay to allDay.startTime)
        assertEquals("(No title)", allDay.title)

        // Cancelled events are skipped.
        assertNull(GoogleCalendarMapper.toIcsEvent(json("""{"id":"e3","status":"cancelled","start":{"date":"2025-08-01"}}"""), zone))
        // An event with recurringEventId is an instance of a series and is skipped when read on
        // its own.
        assertNull(GoogleCalendarMapper.toIcsEvent(json("""{"id":"e4","recurringEventId":"e1","start":{"date":"2025-08-01"}}"""), zone))
    }

    @Test
    fun aCancelledGoogleInstanceIsExcludedFromItsSeriesAndAChangedOneOverridesIt() {
        val zone = TimeZone.of("Europe/London")
        // The series is read together with its instances. The cancelled instance's original date
        // becomes an excluded date. The confirmed instance, moved from 15 to 16 July, becomes an
        // override.
        val series = GoogleCalendarMapper.toIcsEvent(
            json("""{"id":"e1","start":{"dateTime":"2025-07-01T08:00:00Z"},"recurrence":["RRULE:FREQ=WEEKLY"]}"""),
            zone,
            instances = listOf(
                json("""{"id":"e1_20250708T080000Z","recurringEventId":"e1","status":"cancelled","originalStartTime":{"dateTime":"2025-07-08T08:00:00Z"}}"""),
                json("""{"id":"e1_20250715T080000Z","recurringEventId":"e1","status":"confirmed","originalStartTime":{"dateTime":"2025-07-15T08:00:00Z"},"start":{"dateTime":"2025-07-16T08:00:00Z"}}"""),
            ),
        )!!
        assertEquals(listOf(LocalDate(2025, 7, 8)), series.exDates)
        // The override takes the moved start date (16 July), not the original 15th.
        assertEquals(listOf(LocalDate(2025, 7, 16)), series.overrides.map { it.dtStart })
    }
}
