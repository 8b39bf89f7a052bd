package com.ralrazo.save

import com.ralrazo.CalendarState
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.new_event.InnerEventDraft

/**
 * Writes a list of [InnerEventDrafts][InnerEventDraft] against [parentId]. Each draft carries its
 * own timing anchor. Also persists each draft's variant-exclusion set.
 */
fun CalendarState.writeInnerEventDrafts(
    parentId: String,
    drafts: List<InnerEventDraft>,
    currentTheme: ThemeColourTransformer.Theme = ThemeColourTransformer.Theme.LIGHT,
) {
    for (entry in drafts) {
        addEventAsInnerEventWithTiming(
            request = entry.draft.toCreateEventRequest(currentTheme),
            outerEventId = parentId,
            timingAnchor = entry.timingAnchor,
            timingOffsetMinutes = entry.timingOffsetMinutes,
        )
        // Each exclusion set is keyed by that draft's own id, not parentId; null is saved as an
        // empty set. An empty drafts list writes nothing.
        repository.saveVariantExclusions(entry.draft.id, entry.draft.excludedVariantIds ?: emptySet())
    }
}
