package com.ralrazo.save

import com.ralrazo.CalendarState
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.new_event.EventDraft

/**
 * Saves a new event based on the provided [EventDraft].
 * @param draft The draft to save
 */
fun CalendarState.saveNewEvent(draft: EventDraft, currentTheme: ThemeColourTransformer.Theme = ThemeColourTransformer.Theme.LIGHT,) {
    // Logged under the inner-event tag, with the draft's own id passed as outerEventId.
    Logger.debug(
        LogTags.INNER_EVENT,
        "saveNewEvent -- Saving new event draft: $draft",
        eventId = draft.id
    )
    // Null disabledDefaultAlerts, links and phoneNumbers become empty collections, so addEvent
    // never receives null for them; duration is passed in its string form.
    addEvent(
        id = draft.id,
        title = draft.title,
        time = draft.startTime,
        tags = draft.tags,
        date = draft.startDate,
        endDate = draft.endDate,
        spanEndDate = draft.spanEndDate,
        dslRule = draft.dslRule,
        duration = draft.duration.toString(),
        alarmNotifications = draft.alarmNotifications,
        disabledDefaultAlerts = draft.disabledDefaultAlerts ?: emptySet(),
        eventColour = draft.eventColour,
        currentTheme = currentTheme,
        allDay = draft.allDay,
        occurrenceLimit = draft.occurrenceLimit,
        kind = draft.kind,
        recurrenceAnchor = draft.recurrenceAnchor,
        doNotInterrupt = draft.doNotInterrupt,
        visibility = draft.visibility,
        people = draft.people,
        location = draft.location,
        links = draft.links ?: emptyList(),
        phoneNumbers = draft.phoneNumbers ?: emptyList(),
        startAnchorOverride = draft.startAnchorOverride,
        endAnchorOverride = draft.endAnchorOverride,
    )
    // Saved inside another event's hours, it is offered to be attached to that event.
    offerAttachIfContained(draft.id, draft.startDate, draft.startTime)
    // Clears the stored new-event start date once the event is added, before leaving the tab.
    newEventStartDate = null
    // Go back to the tab the user came from
    currentTab = returnTab
}
