/*
 * Checks how a DateTimeAnchor turns a wall-clock date and time into an instant. A floating anchor
 * is read in whatever zone the caller passes. An anchor with a recorded moment returns that moment
 * until the time is changed, and the moment picks the right pass of an hour that happens twice.
 * The tests also check that anchors survive a JSON round trip. Finally, they check that occurrence
 * keys compare by series id, date and an optional time, including keys taken from an
 * EventInstance.
 */
package com.ralrazo.models

import com.example.cal.RuleOutput
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class AnchorAndKeyTest {
    private val london = TimeZone.of("Europe/London")
    private val newYork = TimeZone.of("America/New_York")
    /**
     * On 10 March 2026 New York is already on daylight time but London is not, so New York runs
     * four hours behind London, and 10:00 in New York is 14:00 UTC.
     */
    private val day = LocalDate(2026, 3, 10)

    @Test
    fun floatingTimeIsReadInTheZoneGiven() {
        // The anchor is tagged with London's zone but has no override.
        val anchor = DateTimeAnchor.floating(day, LocalTime(9, 0), london.id)
        assertFalse(anchor.hasOverride)
        val at = LocalDateTime(day, LocalTime(9, 0))
        // It resolves in New York, the zone passed in, not in London.
        assertEquals(at.toInstant(newYork), resolveInstant(at, anchor, newYork))
    }

    @Test
    fun aZonedTimeKeepsItsMomentUntilTheTimeChanges() {
        val moment = LocalDateTime(day, LocalTime(10, 0)).toInstant(newYork)
        // The anchor holds a user time of 14:00 and an original time of 10:00 in New York, and
        // also stores the moment it stood for.
        val anchor = DateTimeAnchor(day, LocalTime(14, 0), newYork.id, LocalTime(10, 0), newYork.id, "ET", moment)
        assertTrue(anchor.hasOverride)
        // For the unchanged 14:00 time, the stored moment is returned, even though London is the
        // zone passed.
        assertEquals(moment, resolveInstant(LocalDateTime(day, LocalTime(14, 0)), anchor, london))
        // Once the user's time is changed, it is read on the user's own clock.
        val changed = LocalDateTime(day, LocalTime(15, 0))
        assertEquals(changed.toInstant(london), resolveInstant(changed, anchor, london))
        // Carried to another day, it keeps the time said in its own zone.
        val nextDay = LocalDate(2026, 3, 11)
        // Carried to 11 March, the moment is worked out again as 10:00 New York time on that day.
        assertEquals(LocalDateTime(nextDay, LocalTime(10, 0)).toInstant(newYork), anchor.carriedTo(nextDay).originalUTC)
    }

    @Test
    fun recordedMomentPicksThePassOfARepeatedHour() {
        // Clocks go back at 02:00 on 1 Nov 2026 in New York, so 01:30 happens twice.
        val fallBack = LocalDate(2026, 11, 1)
        // The second pass of 01:30 is on standard time (UTC-5), which is 06:30 UTC.
        val secondPass = kotlin.time.Instant.parse("2026-11-01T06:30:00Z")
        val anchor = DateTimeAnchor(fallBack, LocalTime(1, 30), newYork.id, LocalTime(1, 30), newYork.id, "second", secondPass)
        // The stored moment chooses the second pass, not the first.
        assertEquals(secondPass, resolveInstant(LocalDateTime(fallBack, LocalTime(1, 30)), anchor, newYork))
        // Said on the same clock at the offset of one pass, the time is read at that offset.
        val firstPass = DateTimeAnchor(fallBack, LocalTime(1, 30), "-04:00", LocalTime(1, 30), "-04:00", "first")
        // 01:30 at -04:00 is 05:30 UTC.
        assertEquals(kotlin.time.Instant.parse("2026-11-01T05:30:00Z"), resolveInstant(LocalDateTime(fallBack, LocalTime(1, 30)), firstPass, newYork))
        // Carried to another day, the moment is worked out again for that day.
        val moved = anchor.carriedTo(LocalDate(2026, 11, 2))
        // On 2 November only standard time applies, so 01:30 in New York is 06:30 UTC.
        assertEquals(kotlin.time.Instant.parse("2026-11-02T06:30:00Z"), moved.originalUTC)
    }

    @Test
    fun anchorsSurviveSerialisation() {
        // Every field is filled in, including the stored moment, so the round trip covers all of
        // them.
        val anchor = DateTimeAnchor(day, LocalTime(14, 0), london.id, LocalTime(10, 0), newYork.id, "ET",
            kotlin.time.Instant.parse("2026-03-10T14:00:00Z"))
        val json = Json.encodeToString(DateTimeAnchor.serializer(), anchor)
        assertEquals(anchor, Json.decodeFromString(DateTimeAnchor.serializer(), json))
    }

    @Test
    fun occurrenceKeysAreTheSeriesAndTheMoment() {
        // A key built from a bare date equals one built from a RuleOutput that carries only that
        // date.
        assertEquals(OccurrenceKey("a", day), OccurrenceKey("a", RuleOutput(day)))
        // Adding a time to the output makes it a different key.
        assertNotEquals(OccurrenceKey("a", day), OccurrenceKey("a", RuleOutput(day, LocalTime(9, 0))))
        assertNotEquals(OccurrenceKey("a", RuleOutput(day, LocalTime(9, 0))), OccurrenceKey("a", RuleOutput(day, LocalTime(17, 0))))
        assertNotEquals(OccurrenceKey("a", day), OccurrenceKey("b", day))
        // Keys are looked up in a set, so equal keys must also hash alike.
        val done = setOf(OccurrenceKey("a", RuleOutput(day, LocalTime(9, 0))))
        assertTrue(OccurrenceKey("a", RuleOutput(day, LocalTime(9, 0))) in done)
    }

    @Test
    fun instanceKeyCarriesItsOwnTime() {
        val series = EventSeries(
            id = "s", title = "Water plants",
            startAnchor = DateTimeAnchor.floating(day, LocalTime(8, 0)),
            endAnchor = DateTimeAnchor.floating(day, LocalTime(9, 0)),
            startDate = day,
        )
        // With no tick, the key holds only the date, even though the series starts at 08:00.
        assertEquals(OccurrenceKey("s", day), EventInstance(series, day).key)
        val ticked = EventInstance(series, day, tick = LocalTime(12, 0))
        // A tick puts its time into the key.
        assertEquals(OccurrenceKey("s", RuleOutput(day, LocalTime(12, 0))), ticked.key)
        assertEquals(LocalTime(12, 0), ticked.time)
        // Without a tick, the instance's time falls back to the series start of 08:00.
        assertEquals(LocalTime(8, 0), EventInstance(series, day).time)
    }
}
