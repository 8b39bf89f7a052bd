/*
 * Exercises the alert template renderer's percent codes against one fixed event: a haircut from
 * 09:00 to 10:30 UTC at a comma-separated address. It also tests the analysis that tells whether a
 * template uses times relative to now. Each render goes through the render helper, which defaults
 * to a context fifteen minutes before the start, and some tests pass another now to move the event
 * into a different phase.
 */
package com.ralrazo.alarm

import com.ralrazo.alarm.template.AlertTemplateAnalysis
import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertTemplateRenderer
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AlertTemplateRendererTest {
    private fun context(now: LocalDateTime) = AlertTemplateContext(
        eventTitle = "Haircut",
        alertTitle = "30 min warning",
        eventStart = LocalDateTime(2026, 6, 1, 9, 0),
        eventEnd = LocalDateTime(2026, 6, 1, 10, 30),
        now = now,
        location = "Main Street 4, Town",
        timeZone = TimeZone.UTC,
    )

    /**
     * Now is 08:45, fifteen minutes before the 09:00 start, which is where the expected "in 15
     * minutes" comes from.
     */
    private val before = context(LocalDateTime(2026, 6, 1, 8, 45))

    private fun render(template: String, ctx: AlertTemplateContext = before) =
        AlertTemplateRenderer.render(template, ctx)

    @Test
    fun fillsEventFieldsAndPhrasesTheTimeLeft() {
        // The expected text shows that %L keeps only the location before its comma and that %ET
        // gives the 12-hour form of the start.
        assertEquals("Haircut at 09:00 (9:00 AM), Main Street 4 in 15 minutes", render("%t at %Et (%ET), %L %tml"))
        // The span from 09:00 to 10:30 is 90 minutes, phrased in long style as 1 hour and 30
        // minutes.
        assertEquals("lasts 1 hour, 30 minutes", render("lasts %dfl"))
    }

    @Test
    fun phraseFollowsThePhaseOfTheEvent() {
        assertEquals("started 20 minutes ago", render("%tml", context(LocalDateTime(2026, 6, 1, 9, 20))))
        // At 12:00 the event ended 90 minutes earlier at 10:30, and the hour form writes that as
        // 1.5 hours.
        assertEquals("ended 1.5 hours ago", render("%thl", context(LocalDateTime(2026, 6, 1, 12, 0))))
        // At 08:00 the start is exactly 60 minutes away, so the hour form gives a whole "1 hour".
        assertEquals("in 1 hour", render("%thl", context(LocalDateTime(2026, 6, 1, 8, 0))))
    }

    @Test
    fun styleTokensPickTheUnitWording() {
        assertEquals("in 15m", render("%tml{compact}"))
        assertEquals("1h 30m", render("%df{COMPACT}"))
        // Style tokens match regardless of case, as COMPACT shows, and clock writes the 90 minutes
        // as hours:minutes:seconds.
        assertEquals("1:30:00", render("%df{clock}"))
        // An unknown token is not a style: the variable resolves in Long style and the token stays.
        assertEquals("in 15 minutes{tiny}", render("%tml{tiny}"))
    }

    @Test
    fun percentEscapesAndUnknownCodes() {
        assertEquals("100% sure", render("100%% sure"))
        // An unknown code drops the percent and the character after it.
        assertEquals("ab", render("a%qb"))
        // A percent sign at the very end, with no code after it, is dropped.
        assertEquals("end", render("end%"))
    }

    @Test
    fun analysisFindsTimeRelativeVariables() {
        assertTrue(AlertTemplateAnalysis.hasTimeRelativeVariables("%t %tml"))
        assertTrue(AlertTemplateAnalysis.hasTimeRelativeVariables("now %n"))
        assertFalse(AlertTemplateAnalysis.hasTimeRelativeVariables("%t at %Et, %dfl"))
        // The escaped %% takes the percent in front of tml, so no time-relative variable is found.
        assertFalse(AlertTemplateAnalysis.hasTimeRelativeVariables("100%%tml"))
    }
}
