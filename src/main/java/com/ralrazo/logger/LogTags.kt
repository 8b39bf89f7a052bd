package com.ralrazo.logger

/**
 * The tags log lines are filed under, one per area of the app. The viewer filters and the
 * stream carries lines by these names.
 */
object LogTags {
    const val CALENDAR_STATE = "CalendarState"
    const val CALENDAR_SYNC = "CalendarSync"
    const val CODE_GENERATOR = "CodeGenerator"
    const val COLOUR = "Colour"
    const val DSL = "Dsl"
    const val DURATION_PICKER = "DurationPicker"
    const val EVENT_DETAIL = "EventDetail"
    const val EVENT_LINK = "EventLink"
    const val EVENT_REPOSITORY = "EventRepository"
    const val INNER_EVENT = "InnerEvent"
    const val LOG_STREAM = "LogStream"
    const val NL_PIPELINE = "NlPipeline"
    const val NOTES = "Notes"
    const val RECURRENCE = "Recurrence"
}
