package com.ralrazo.save

import com.ralrazo.CalendarState
import com.ralrazo.OpenOccurrence
import com.ralrazo.Tab
import com.ralrazo.models.DeltaField
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.new_event.EventDraft
import com.example.cal.RuleOutput

/**
 * Saves an edit to a variant event. When days of the variant have made values their own, the user
 * is asked about them first (see saveOrAskAboutOwnValues) and the edit is only written once they
 * have answered.
 *
 * Links and inner events saved with the form go with the write, and the user is taken back to the
 * event they were editing.
 *
 * @param draft             - the modified data of the event
 * @param variant           - the event being edited
 * @param base              - not used when saving
 * @param andThen           - run once the edit is written
 */
fun CalendarState.saveEditedVariantEvent(
    draft: EventDraft,
    variant: EventSeries,
    base: EventSeries,
    andThen: () -> Unit = {},
) {
    // The edited copy is built once here, and the same copy is used both to count own values and
    // to write the edit.
    val updated = variant.withDraftValues(draft)

    // days which made values their own are counted so the user can be asked about them before
    // the edit is written; with none, the edit is written straight away
    val own = if (hasDaysMadeItsOwn(variant)) ownValueCountsFor(variant, updated) else emptyList()
    // With an empty list the callback runs at once. Otherwise the write waits for the user's
    // answer, which also supplies the fields the days keep.
    saveOrAskAboutOwnValues(variant.title, own) { keepOwnFields ->
        writeEditedVariant(draft, variant, updated, keepOwnFields)
        // andThen sits inside the callback, so it runs only after the edit is written, not when
        // this function returns.
        andThen()
    }
}

private fun CalendarState.writeEditedVariant(
    draft: EventDraft,
    variant: EventSeries,
    updated: EventSeries,
    keepOwnFields: Set<DeltaField>,
) {
    updateVariantAndItsDays(
        variant = variant,
        updated = updated,
        keepOwnFields = keepOwnFields
    )

    // ensure links written + inner event drafts
    val newlinks = draft.links
    // Null links leave the stored links as they are. Links equal to the variant's are not
    // rewritten.
    if (newlinks != null && newlinks != variant.links) {
        replaceLinks(variant.id, newlinks)
    }
    writeInnerEventDrafts(variant.id, draft.innerEventDrafts)

    // make sure we commit to the date the form was opened on not necessarily the variant date.
    val at = selectedOccurrence?.at ?: RuleOutput(variant.startDate)
    // The selection now points at the updated event, so the detail tab shows the new values on the
    // same date.
    selectedOccurrence = OpenOccurrence(updated, at)
    editingEvent = null
    clearPendingChild()
    currentTab = Tab.EventDetail
}

/**
 * Writes an edit to a variant. When days of the variant have made values their own, the edit is
 * applied to the whole series instead of only the variant.
 *
 * @param keepOwnFields - the fields the days keep as their own.
 */
fun CalendarState.updateVariantAndItsDays(
    variant: EventSeries,
    updated: EventSeries,
    keepOwnFields: Set<DeltaField> = emptySet()
) {
    // keepOwnFields is only used on this branch. A plain update ignores it.
    if (hasDaysMadeItsOwn(variant)) {
        applyEditToWholeSeries(
            base = variant,
            edited = updated,
            keepOwnFields = keepOwnFields,
        )
    } else {
        updateEvent(variant.id, updated)
    }
}

/**
 * Only a Variant counts. An id with no raw event gives false.
 */
fun CalendarState.hasDaysMadeItsOwn(variant: EventSeries): Boolean =
    variant.relation == EventRelation.Variant &&
            findRawEvent(variant.id)?.variantEvents.orEmpty()
                .any { it.relation == EventRelation.SingleInstanceVariant }
