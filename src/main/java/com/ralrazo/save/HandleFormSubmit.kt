/*
 * Routes a submitted event form to the save that fits it. handleFormSubmit runs the work inside
 * savingForm, labelled with the draft's title, and submitForm picks one branch from the pending
 * child relation, the pending parent id and the submitted event. External calendar picks are
 * applied only when no child relation is pending.
 */
package com.ralrazo.save

import com.ralrazo.CalendarState
import com.ralrazo.ChildRelation
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.colours.ThemeColourTransformer.Theme
import com.ralrazo.ui.new_event.EventDraft

internal fun CalendarState.handleFormSubmit(
    draft: EventDraft,
    submittedEvent: EventSeries?,
    currentTheme: Theme = Theme.LIGHT,
) = savingForm("save '${draft.title}'") { submitForm(draft, submittedEvent, currentTheme) }

private fun CalendarState.submitForm(
    draft: EventDraft,
    submittedEvent: EventSeries?,
    currentTheme: Theme,
) {
    Logger.debug(
        LogTags.INNER_EVENT,
        "handleFormSubmit -- Handling form submit for draft: $draft, submittedEvent: $submittedEvent, pendingChildRelation: $pendingChildRelation, pendingParentEventId: $pendingParentEventId"
    )
    // The callback below captures these locals, so it sees the values read here rather than later
    // state.
    val relation = pendingChildRelation
    val parentId = pendingParentEventId

    // Branch order matters: a relation whose id is missing falls through, so VARIANT with a null
    // parent id and a submitted event saves as a plain edit.
    when {
        relation == ChildRelation.VARIANT && parentId != null ->
            saveVariantEvent(draft, parentId, currentTheme)

        relation == ChildRelation.INNER_EVENT && parentId != null ->
            saveInnerEvent(draft, parentId, currentTheme)

        relation == ChildRelation.EDIT_VARIANT && submittedEvent != null ->
            saveEditedVariantEvent(draft, submittedEvent, pendingParentEvent ?: submittedEvent) { returnFromVariantEdit() }

        submittedEvent != null ->
            saveEditedEvent(draft, submittedEvent) {
                // Passed as saveEditedEvent's callback, so the picks are applied by that save's
                // completion.
                applyExternalCalendarsOf(draft, submittedEvent.id, relation)
            }

        else -> {
            saveNewEvent(draft, currentTheme)
            // A new event takes the draft's id, so the picks target that id.
            applyExternalCalendarsOf(draft, draft.id, relation)
        }
    }
}

/**
 * Applies the draft's external calendar picks to [eventId]. Skipped for drafts
 * saved as a child relation.
 */
private fun CalendarState.applyExternalCalendarsOf(
    draft: EventDraft,
    eventId: String,
    relation: ChildRelation?,
) {
    // Any child relation, even one that fell through to a plain save, skips the picks.
    if (relation != null) return
    val picks = draft.externalCalendars ?: return
    applyExternalCalendars(eventId, picks)
}
