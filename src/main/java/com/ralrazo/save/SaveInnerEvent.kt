package com.ralrazo.save

import com.ralrazo.CalendarState
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.ui.colours.ThemeColourTransformer.Theme
import com.ralrazo.ui.colours.ThemeColourTransformer.Theme.LIGHT
import com.ralrazo.ui.new_event.EventDraft

/**
 * Saves an event inside of _another_ event, the one with [parentId], then returns from the child
 * flow.
 */
fun CalendarState.saveInnerEvent(draft: EventDraft, parentId: String, currentTheme: Theme = LIGHT) {
    // The whole draft is logged, tagged with its id.
    Logger.debug(
        LogTags.INNER_EVENT,
        "saveInnerEvent -- Saving inner event draft: $draft with parentId: $parentId",
        eventId = draft.id,
    )
    // The write finishes before returnFromChildFlow, so the parent flow resumes with the inner
    // event already added.
    addEventAsInnerEvent(draft.toCreateEventRequest(currentTheme), parentId)
    returnFromChildFlow()
}
