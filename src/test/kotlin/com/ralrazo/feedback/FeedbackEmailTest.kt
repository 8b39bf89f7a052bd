/*
 * Checks how a feedback form, a build line and a built report become an email draft, and how far
 * back the attached logs reach for a chosen span. The subject, body and attachments depend on the
 * form's kind, its page text and its include-report flag. One form object is changed between
 * drafts, so each later assertion keeps the settings made before it.
 */
package com.ralrazo.feedback

import com.ralrazo.email.EmailAttachment
import com.ralrazo.update.AppVersion
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant

class FeedbackEmailTest {
    /**
     * The bodies below expect this version shown as 1.4.2-beta (142), so its fourth part is left
     * out.
     */
    private val build = BuildLine(AppVersion("1.4.2.0-beta", 142), "Linux")
    /**
     * The last assertion expects this report's size label to read 2 files, 2 KB.
     */
    private val report = BuiltReport("R-7QX", "report", "logs", 12,
        EmailAttachment("/tmp/r.zip", "report.zip", "application/zip"), 1025)

    @Test
    fun aBugMailCarriesTheReportAndASuggestionNever() {
        val form = FeedbackForm().apply {
            // The spaces and newline around the message are expected to be trimmed from the body's
            // first line.
            message = "  Alerts ring twice \n"
            page = " Day view "
            // Two days and three hours are expected in the body as Happening for: 2d 3h.
            howLong = HowLong(days = 2, hours = 3)
        }
        val bug = FeedbackEmail.draft(form, build, report)
        assertEquals("Calendite Feedback R-7QX", bug.subject)
        assertEquals(
            "Alerts ring twice\n\n---\nPage: Day view\nHappening for: 2d 3h\nCalendite 1.4.2-beta (142), Linux\nReport R-7QX attached",
            bug.body,
        )
        // A bug draft with the report included attaches the report's zip under its own file name.
        assertEquals(listOf("report.zip"), bug.attachments.map { it.name })

        // A suggestion puts the page in its subject and leaves out the duration line, the report
        // line and every attachment.
        form.kind = FeedbackKind.SUGGESTION
        val idea = FeedbackEmail.draft(form, build, report)
        assertEquals("Calendite Suggestion: Day view", idea.subject)
        assertEquals("Alerts ring twice\n\n---\nPage: Day view\nCalendite 1.4.2-beta (142), Linux", idea.body)
        assertEquals(emptyList(), idea.attachments)

        form.kind = FeedbackKind.BUG
        // With the report left out and only a space as the page, the bug subject loses both the
        // report id and the page.
        form.includeReport = false
        form.page = " "
        assertEquals("Calendite Feedback", FeedbackEmail.draft(form, build, report).subject)
        assertEquals("2 files, 2 KB", report.sizeLabel)
    }

    @Test
    fun logsReachBackOverTheSpanPlusAnHourOrADay() {
        val now = Instant.parse("2026-12-16T12:00:00Z")
        // One week, two days and one hour is 9d 1h, so going back from 2026-12-16T12:00 gives
        // 12-07T11:00; one hour more gives the expected 10:00.
        assertEquals(Instant.parse("2026-12-07T10:00:00Z"), HowLong.logsSince(HowLong(weeks = 1, days = 2, hours = 1), now))
        // With no span the logs reach back one full day.
        assertEquals(Instant.parse("2026-12-15T12:00:00Z"), HowLong.logsSince(null, now))
        // Two hours minus 120 minutes nets to zero, and a zero span falls back to one day, as null
        // does.
        assertEquals(Instant.parse("2026-12-15T12:00:00Z"), HowLong.logsSince(HowLong(hours = 2, minutes = -120), now))
        // Once an event is picked, the detail names the span as 1w 2d and adds the event's
        // history.
        assertEquals("Version, device, logs for the last 1w 2d and this event's history. No titles, names or places.",
            ReportWords.detail(FeedbackForm().apply { howLong = HowLong(weeks = 1, days = 2); event = FeedbackEvent("e1", "Gym", null, emptyList()) }))
    }
}
