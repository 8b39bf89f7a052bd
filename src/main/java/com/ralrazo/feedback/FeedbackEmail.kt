/*
 * Builds the feedback mail from the form, build line and optional report: draft decides once
 * whether the report goes along, and subject and body then both use that same choice.
 */
package com.ralrazo.feedback

import com.ralrazo.email.EmailDraft

/** What the drafted mail is titled, and its body. */
object FeedbackEmail {
    fun draft(form: FeedbackForm, build: BuildLine, report: BuiltReport?): EmailDraft {
        // A report passed in is dropped unless the form is a bug with the report included.
        val attached = report?.takeIf { form.sendsReport }
        return EmailDraft(
            to = "feedback@app.example",
            subject = subject(form, attached),
            body = body(form, build, attached),
            attachments = listOfNotNull(attached?.attachment))
    }

    private fun subject(form: FeedbackForm, report: BuiltReport?): String = when (form.kind) {
        // With report id "R1" this gives "Calendite Feedback R1"; without a report, just
        // "Calendite Feedback".
        FeedbackKind.BUG -> listOfNotNull("Calendite Feedback", report?.id).joinToString(" ")
        FeedbackKind.SUGGESTION -> listOfNotNull(
                "Calendite Suggestion",
                form.page.trim().ifEmpty { null })
            .joinToString(": ")
    }

    private fun body(form: FeedbackForm, build: BuildLine, report: BuiltReport?): String {
        val note = listOfNotNull(
            form.page.trim().ifEmpty { null }?.let { "Page: $it" },
            form.howLong?.takeIf {
                // Only bugs with a set duration get this line.
                form.kind == FeedbackKind.BUG && it.isSet
            }?.let { "Happening for: ${it.label()}" },
            build.text,
            report?.let { "Report ${it.id} attached" })
        // Null note entries are left out.
        return form.message.trim() + "\n\n---\n" + note.joinToString("\n")
    }
}
