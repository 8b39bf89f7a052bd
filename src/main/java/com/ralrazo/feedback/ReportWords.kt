package com.ralrazo.feedback

/**
 * The words the screen shows about a report.
 */
object ReportWords {

    private const val NEVER = "No titles, names or places."

    /**
     * What the report holds, and what it never holds.
     *
     * The event's history is named only when the form has an
     * [event][FeedbackForm.event].
     */
    fun detail(form: FeedbackForm): String {
        // A howLong that isn't set counts as none, so the logs then carry no time span.
        val logs = form.howLong?.let { if (it.isSet) it else null }
            ?.let { "logs for the last ${it.label()}" } ?: "logs"
        val holds = if (form.event == null) "Version, device and $logs"
            else "Version, device, $logs and this event's history"
        return "$holds. $NEVER"
    }
}
