package com.ralrazo.save

import com.ralrazo.CalendarState
import com.ralrazo.Tab
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.DeltaField
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries
import com.ralrazo.models.OwnValueCount
import com.ralrazo.models.combinedCounts
import com.ralrazo.ui.new_event.EventDraft

/**
 * Save the form [draft] over the existing [event], asking first which
 * fields keep their own per-day values when the save would touch them.
 * [andThen] runs after the write.
 */
fun CalendarState.saveEditedEvent(draft: EventDraft, event: EventSeries, andThen: () -> Unit = {}) {
    Logger.debug(LogTags.INNER_EVENT, "saveEditedEvent -- Saving edited event draft: $draft for event: ${event.id}", eventId = event.id)

    val updated = event.withDraftValues(draft)

    // Computed once from the event before the edit, so the counts asked about and the cascade
    // written are the same.
    val cascade = groupCascadeOf(event, updated)

    // True once the person was asked; the write may run before this is assigned.
    var asked = false
    // The callback may run inside this call, before asked is assigned. Then asked is still false
    // and the form is not finished from the callback.
    asked = saveOrAskAboutOwnValues(event.title, ownValueCountsOfSave(event, updated, cascade)) { keepOwnValueFields: Set<DeltaField> ->
        writeEditedEvent(draft, event, updated, cascade, keepOwnValueFields)

        andThen()
        if (asked) finishDraftedForm()
    }
}

/**
 * The own-value counts this save would affect: none unless the edit goes
 * to the whole series, otherwise those of the event and of its cascade.
 */
private fun CalendarState.ownValueCountsOfSave(
    event: EventSeries,
    updated: EventSeries,
    cascade: List<ShiftCascade>,
): List<OwnValueCount> =
    if (!event.takesWholeSeriesEdit) emptyList()
    else combinedCounts(ownValueCountsFor(event, updated), *ownValueCountsOf(cascade).toTypedArray())

/**
 * Write [updated] for [event], along with changed links and phone numbers
 * and the group [cascade], then leave the editor.
 */
private fun CalendarState.writeEditedEvent(
    draft: EventDraft,
    event: EventSeries,
    updated: EventSeries,
    cascade: List<ShiftCascade>,
    keepOwnValueFields: Set<DeltaField>,
) {
    // Drafts and variants skip the whole-series path, so keepOwnValueFields matters here only for
    // the cascade.
    if (event.takesWholeSeriesEdit) applyEditToWholeSeries(event, updated, keepOwnValueFields)
    else updateEvent(event.id, updated)

    // A null list means the form carried none. An unchanged list is not rewritten.
    draft.links?.takeIf { it != event.links }?.let { replaceLinks(event.id, it) }
    draft.phoneNumbers?.takeIf { it != event.phoneNumbers }?.let { replacePhoneNumbers(event.id, it) }

    writeGroupCascade(cascade, keepOwnValueFields)

    // The editor is cleared only while it still shows this event, because the write can run after
    // the question is answered.
    if (editingEvent?.id == event.id) editingEvent = null
    editorSplitAt = null
    currentTab = if (selectedEventDetail != null) Tab.EventDetail else returnTab
}

/**
 * Whether this event takes its edits across the whole series. A draft,
 * a single-instance variant and any other variant write the form back to
 * themselves alone.
 */
private val EventSeries.takesWholeSeriesEdit: Boolean
    get() = !draft
            && relation != EventRelation.SingleInstanceVariant
            && relation != EventRelation.Variant
