package com.ralrazo.save

import com.ralrazo.CalendarState
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.new_event.EventDraft

/**
 * Saves an inner event against [outerEventId] with the selected timing anchor.
 * Also saves variant exclusions set in the draft.
 */
fun CalendarState.saveNewInnerEvent(
    draft: EventDraft,
    outerEventId: String,
    timingAnchor: String?,
    timingOffsetMinutes: Int?,
    currentTheme: ThemeColourTransformer.Theme = ThemeColourTransformer.Theme.LIGHT,
) {
    addEventAsInnerEventWithTiming(
        request = draft.toCreateEventRequest(currentTheme),
        outerEventId = outerEventId,
        timingAnchor = timingAnchor,
        timingOffsetMinutes = timingOffsetMinutes,
    )
    // Exclusions are keyed by the draft's own id, not outerEventId; a null set is saved as empty
    // rather than skipped.
    repository.saveVariantExclusions(draft.id, draft.excludedVariantIds ?: emptySet())
    // Runs after both writes, so re-armed alerts can include the new inner event.
    repository.rearmAlerts()
    returnFromChildFlow()
}
