/*
 * Checks the plain-language slot readers against literal expected values, calling each reader
 * directly with no shared state. OnceDate reads a day given outright into an ISO date, measured
 * against a fixed reference day, and flags "by" limits, wrong weekdays and past days. NumberSlots
 * collects numbers written in digits or words. DurationAlertSlots adds duration parts up to
 * minutes and builds alerts as JSON. MadeUpWords respells words it does not know to match the
 * message.
 */
package com.ralrazo.nl.device

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class SlotReadersTest {
    /**
     * Every date reading in this class is measured against this day, so it decides both the roll
     * into next year and the past flag.
     */
    private val today = LocalDate(2026, 3, 10) // a Tuesday

    @Test
    fun onceDateReadsDaysSaidOutright() {
        // Four spellings of one day must reach the same ISO string: day then month, weekday with
        // ordinal and full month, month then day, and ISO itself.
        assertEquals("2026-03-14", OnceDate.toIsoDate("14 mar", today)?.date)
        assertEquals("2026-03-14", OnceDate.toIsoDate("Saturday 14th March", today)?.date)
        assertEquals("2026-03-14", OnceDate.toIsoDate("march 14", today)?.date)
        assertEquals("2026-03-14", OnceDate.toIsoDate("2026-03-14", today)?.date)
        // No year and already gone: next year's.
        assertEquals("2027-03-01", OnceDate.toIsoDate("1 mar", today)?.date)
        // A relative phrase and a day that does not exist both give null, not a guessed date.
        assertNull(OnceDate.toIsoDate("next friday", today))
        assertNull(OnceDate.toIsoDate("30 feb", today))
    }

    @Test
    fun onceDateFlagsLimitsWrongWeekdaysAndPastDays() {
        // A leading "by" is kept as a flag on the result rather than dropped. A day still ahead of
        // today is not past.
        val by = OnceDate.toIsoDate("by 20 mar", today)!!
        assertTrue(by.by)
        assertFalse(by.past)
        // A weekday that disagrees with the day still yields a date (the !! would throw on null),
        // only flagged as a mismatch.
        assertTrue(OnceDate.toIsoDate("fri 14 mar", today)!!.weekdayMismatch)
        assertFalse(OnceDate.toIsoDate("sat 14 mar", today)!!.weekdayMismatch)
        // When the year is given, a day already gone keeps that year and is flagged past, unlike
        // the yearless case that moves to next year.
        assertTrue(OnceDate.toIsoDate("1 mar 2026", today)!!.past)
    }

    @Test
    fun numbersAreReadInDigitsAndWords() {
        // Digits and words mix in one phrase, and a two-word number counts as a single mention.
        assertEquals(listOf(3L, 25L), NumberSlots.numberMentions("every 3 weeks for twenty five days"))
        // "a" counts as one and "and" joins the parts, so 100 + 10 gives one mention of 110.
        assertEquals(listOf(110L), NumberSlots.numberMentions("a hundred and ten"))
        // Two number words that do not combine stay as separate mentions. Text with no number
        // gives an empty list, not null.
        assertEquals(listOf(5L, 6L), NumberSlots.numberMentions("five six"))
        assertEquals(emptyList(), NumberSlots.numberMentions("none at all"))
    }

    @Test
    fun durationsAddUpTheirParts() {
        // Results are whole minutes: "1h30" is 60 + 30 = 90, and "an hour and a half" also comes
        // to 90.
        assertEquals(120, DurationAlertSlots.duration("2 hours"))
        assertEquals(90, DurationAlertSlots.duration("1h30"))
        assertEquals(90, DurationAlertSlots.duration("an hour and a half"))
        assertEquals(30, DurationAlertSlots.duration("half an hour"))
        assertEquals(45, DurationAlertSlots.duration("forty five minutes"))
        // Text holding no duration gives null rather than zero.
        assertNull(DurationAlertSlots.duration("soon"))
    }

    @Test
    fun alertsComeOutInTheItemsAlertShape() {
        // A plain "before" alert becomes a BEFORE_EVENT trigger, with the duration as
        // offsetMinutes.
        assertEquals(
            JsonObject(mapOf("trigger" to JsonPrimitive("BEFORE_EVENT"), "offsetMinutes" to JsonPrimitive(15))),
            DurationAlertSlots.alert("15 minutes before"),
        )
        // "before it ends" selects the trigger that counts back from the event's end instead of
        // its start.
        assertEquals(
            JsonPrimitive("DURING_EVENT_BEFORE_EVENT_ENDS"),
            (DurationAlertSlots.alert("10 min before it ends") as JsonObject)["trigger"],
        )
        // An alert at a clock time on an earlier day is given as "at" plus a negative daysOffset:
        // the evening before at 6pm becomes 18:00 with -1.
        assertEquals(
            JsonObject(mapOf("at" to JsonPrimitive("18:00"), "daysOffset" to JsonPrimitive(-1))),
            DurationAlertSlots.alert("the evening before at 6pm"),
        )
        // Text that names no alert gives null.
        assertNull(DurationAlertSlots.alert("loudly"))
    }

    @Test
    fun madeUpWordsTakeTheMessagesSpelling() {
        // Words in this set are known and left alone. Only words outside it are candidates for
        // respelling.
        val madeUp = MadeUpWords(setOf("lunch", "with"))
        // The unknown word takes the close spelling found in the message, while the title's own
        // capitals stay as they were.
        assertEquals("Lunch with Siobhan", madeUp.fix("Lunch with Siobahn", "lunch with siobhan on friday"))
        // Nothing near enough in the message: the word stays.
        assertEquals("Lunch with Zed", madeUp.fix("Lunch with Zed", "lunch on friday"))
    }
}
