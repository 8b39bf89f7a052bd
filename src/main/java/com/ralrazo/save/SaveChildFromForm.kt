package com.ralrazo.save

import com.ralrazo.CalendarState
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.colours.ThemeColourTransformer.Theme
import com.ralrazo.ui.new_event.EventDraft

/**
 * Create a parent series from form [draft] that a child can be linked to.
 */
fun CalendarState.createDraftParentFromForm(
    draft: EventDraft,
    currentTheme: Theme = Theme.LIGHT,
): EventSeries =
    addEventForLinking(draft.toCreateEventRequest(currentTheme))

/**
 * While [parent] is still a draft, write [draft]'s values over it, keeping
 * it marked as a draft, and return the refreshed series.
 *
 * A series that is not a draft is returned untouched.
 */
fun CalendarState.refreshDraftParentFromForm(parent: EventSeries, draft: EventDraft): EventSeries? {
    // A series that is not a draft is never overwritten by the form, and the caller gets the same
    // instance back.
    if (!parent.draft) return parent

    // Setting draft = true here keeps the series a draft, whatever withDraftValues produced.
    updateEvent(
        parent.id,
        parent.withDraftValues(draft).copy(draft = true),
    )

    // Read back after the write. This is null when no series with this id is found.
    return findRawEvent(parent.id)
}

/** Write form [draft] as a new variant child of [parentId], together with
 * its inner event drafts, and return the refreshed parent.
 */
fun CalendarState.saveVariantChildFromForm(
    draft: EventDraft,
    parentId: String,
    currentTheme: Theme = Theme.LIGHT,
): EventSeries? {
    val created = addEventAsVariant(draft.toCreateEventRequest(currentTheme), parentId)

    // Inner drafts are attached to the created child's id, so the child must exist first.
    writeInnerEventDrafts(created.id, draft.innerEventDrafts, currentTheme)

    // The parent is re-read after both writes, and the created child is not returned.
    return findRawEvent(parentId)
}

/** Write form [draft] as a new inner event of [parentId], placed with
 * [timingAnchor] / [timingOffsetMinutes], and return the refreshed parent.
 */
fun CalendarState.saveInnerChildFromForm(
    draft: EventDraft,
    parentId: String,
    timingAnchor: String?,
    timingOffsetMinutes: Int?,
    currentTheme: Theme = Theme.LIGHT,
): EventSeries? {
    // The exclusions below are keyed by draft.id, not by anything this call returns.
    addEventAsInnerEventWithTiming(
        draft.toCreateEventRequest(currentTheme),
        parentId,
        timingAnchor,
        timingOffsetMinutes,
    )
    // Without a carried exclusion list, an empty one is written.
    repository.saveVariantExclusions(
        draft.id,
        draft.excludedVariantIds ?: emptySet(),
    )

    return findRawEvent(parentId)
}
