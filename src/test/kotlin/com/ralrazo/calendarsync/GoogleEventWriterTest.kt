/*
 * Checks GoogleEventWriter in two ways. First, local ids survive the trip through googleIdFor and
 * back through localIdFrom, while ids it never produced give null. Second, toGoogleEvent writes
 * timed start/end as local dateTime strings, all-day start/end as dates, and the repeat and its
 * excluded days as recurrence lines.
 */
package com.ralrazo.calendarsync

import com.example.cal.ics.IcsEvent
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GoogleEventWriterTest {

    @Test
    fun anExportedEventIsKnownAgainByItsGoogleIdAndAForeignOneIsNot() {
        // Holds '-', '@' and ':', none of which are in the base32hex alphabet, so the id cannot be
        // passed to Google unchanged.
        val localId = "3f2b8c1e-7a4d-4e2a-9b1c-0d5e6f7a8b9c@09:30"
        val googleId = GoogleEventWriter.googleIdFor(localId)

        // Google takes only base32hex ids of 5 to 1024 characters.
        assertTrue(googleId.matches(Regex("[0-9a-v]{5,1024}")), googleId)
        // Decoding returns exactly the local id that was encoded.
        assertEquals(localId, GoogleEventWriter.localIdFrom(googleId))
        // Ids not produced by googleIdFor give null, so events created at Google are never taken
        // for exported local ones.
        assertNull(GoogleEventWriter.localIdFrom("7kq9d2rjv0s1o5b3e8n4m6l2pc"))
        assertNull(GoogleEventWriter.localIdFrom("localid0_20250101"))
    }

    @Test
    fun timedAndAllDayMomentsAndTheRepeatAreWrittenAsGoogleReadsThem() {
        val timed = IcsEvent(
            uid = "u1", summary = "Swim", dtStart = LocalDate(2025, 3, 4),
            time = LocalTime(9, 30), durationMinutes = 45,
            rrule = com.example.cal.ics.IcsRRuleParser.parse("FREQ=WEEKLY;BYDAY=TU", kotlinx.datetime.TimeZone.UTC),
            exDates = listOf(LocalDate(2025, 3, 11)),
        )
        // The zone name passed here is the one written into the EXDATE line below.
        val body = GoogleEventWriter.toGoogleEvent(timed, "id1", "Europe/London")
        assertEquals("2025-03-04T09:30:00", body["start"]!!.jsonObject["dateTime"]!!.jsonPrimitive.content)
        // End is start plus durationMinutes: 09:30 + 45 = 10:15, written without an offset like
        // the start.
        assertEquals("2025-03-04T10:15:00", body["end"]!!.jsonObject["dateTime"]!!.jsonPrimitive.content)
        // The rule is written back as given. The excluded 11 March becomes a local date-time at
        // the event's 09:30 start, tagged with TZID.
        assertEquals(
            listOf("RRULE:FREQ=WEEKLY;BYDAY=TU", "EXDATE;TZID=Europe/London:20250311T093000"),
            body["recurrence"]!!.jsonArray.map { it.jsonPrimitive.content },
        )

        // All-day events take their day range from dtStart and dtEnd, not from a duration.
        val allDay = IcsEvent(uid = "u2", summary = "Holiday", dtStart = LocalDate(2025, 8, 1), dtEnd = LocalDate(2025, 8, 4), allDay = true)
        val days = GoogleEventWriter.toGoogleEvent(allDay, "id2", "Europe/London")
        assertEquals("2025-08-01", days["start"]!!.jsonObject["date"]!!.jsonPrimitive.content)
        // The end date is written as given (4 August), not shifted by a day.
        assertEquals("2025-08-04", days["end"]!!.jsonObject["date"]!!.jsonPrimitive.content)
    }
}
