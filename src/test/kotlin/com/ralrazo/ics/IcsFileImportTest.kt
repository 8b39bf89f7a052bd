/*
 * Checks reading iCalendar text into event series and writing series back out. It covers a small
 * file with a weekly rule, text that is no calendar, and a round trip whose days must match the
 * original's over a window. Both sides are compared through CoreRuleOccurrenceExpander, so the
 * import is judged by the days it gives, not by the text of its rule.
 */
package com.ralrazo.ics

import com.ralrazo.data.CoreRuleOccurrenceExpander
import com.ralrazo.data.series
import com.ralrazo.models.time
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class IcsFileImportTest {
    /**
     * The lines are joined with CRLF, as iCalendar lines end, and the times carry no zone, so the
     * zone passed to the parser places them.
     */
    private val file = """
        BEGIN:VCALENDAR
        VERSION:2.0
        BEGIN:VEVENT
        UID:yoga-1
        SUMMARY:Yoga
        DTSTART:20260105T180000
        DTEND:20260105T190000
        RRULE:FREQ=WEEKLY;BYDAY=MO;COUNT=3
        END:VEVENT
        END:VCALENDAR
    """.trimIndent().replace("\n", "\r\n")

    @Test
    fun aSmallFileImportsAsASeriesWithItsDays() {
        // UTC is passed so the zoneless 18:00 start is read as 18:00.
        val found = assertIs<IcsFileImportResult.Found>(parseIcsFileImport(file, TimeZone.UTC))
        val yoga = found.events.single().toEventSeries()
        assertEquals("Yoga", yoga.title)
        assertEquals(LocalTime(18, 0), yoga.time)
        // DTEND minus DTSTART, 18:00 to 19:00, gives the 60 minutes.
        assertEquals(60, yoga.duration.toTotalMinutes())
        // Weekly on Mondays from 5 January with COUNT=3 gives the 5th, 12th and 19th; the window
        // to 1 March cuts off none of them.
        assertEquals(
            listOf(LocalDate(2026, 1, 5), LocalDate(2026, 1, 12), LocalDate(2026, 1, 19)),
            CoreRuleOccurrenceExpander.expand(yoga, LocalDate(2026, 1, 1), LocalDate(2026, 3, 1)),
        )
    }

    @Test
    fun textThatIsNoCalendarIsSaidToBeNone() {
        // No zone is passed here, since the text fails before any time is read.
        val failed = assertIs<IcsFileImportResult.Failed>(parseIcsFileImport("hello"))
        assertEquals(IcsFileProblem.NotACalendar, failed.problem)
    }

    @Test
    fun aSeriesWrittenOutReadsBackWithTheSameDays() {
        // The series helper starts at 09:00 on the given date, which is the time checked after the
        // round trip.
        val swim = series("Swim", "Mon, Thu", start = LocalDate(2026, 1, 5), limit = 5)
        // Today is set before the series start, so the export covers it from its first day.
        val text = listOf(swim.toIcsExport(today = LocalDate(2026, 1, 1))).toIcsText()
        val back = assertIs<IcsFileImportResult.Found>(parseIcsFileImport(text, TimeZone.UTC)).events.single().toEventSeries()
        assertEquals("Swim", back.title)
        assertEquals(LocalTime(9, 0), back.time)
        val window = LocalDate(2026, 1, 1) to LocalDate(2026, 3, 1)
        assertEquals(
            CoreRuleOccurrenceExpander.expand(swim, window.first, window.second),
            CoreRuleOccurrenceExpander.expand(back, window.first, window.second),
        )
    }
}
