/*
 * Saves a draft as a variant of the event parentId, then writes the draft's inner event drafts
 * under the saved variant's id, and finally leaves the child flow.
 */
package com.ralrazo.save

import com.ralrazo.CalendarState
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.new_event.EventDraft

/**
 * Saves a new variant of an existing event and any inner events from the draft.
 */
fun CalendarState.saveVariantEvent(
    draft: EventDraft,
    parentId: String,
    currentTheme: ThemeColourTransformer.Theme = ThemeColourTransformer.Theme.LIGHT,
) {
    Logger.debug(
        LogTags.INNER_EVENT,
        "saveVariantEvent -- Saving variant event draft: $draft with parentId: $parentId",
        eventId = draft.id
    )
    // The saved variant's id becomes the parent of the inner events below, so this call must run
    // before writeInnerEventDrafts.
    val savedVariant = addEventAsVariant(
        request = draft.toCreateEventRequest(currentTheme),
        baseEventId = parentId,
    )
    writeInnerEventDrafts(savedVariant.id, draft.innerEventDrafts, currentTheme)
    returnFromChildFlow()
}
