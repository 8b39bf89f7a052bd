package com.ralrazo.save

import com.ralrazo.CalendarState
import com.ralrazo.Tab
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.EventAudience
import com.ralrazo.models.EventSeries
import com.ralrazo.models.RecurrenceAnchor
import com.ralrazo.models.canAnchorToCompletion
import com.ralrazo.models.repeatsMoreThanOnce
import com.ralrazo.models.time
import com.ralrazo.models.timesFromRule
import com.ralrazo.ui.new_event.EventDraft

// ── Opening an occurrence's editor on a different time ─────────────────
//
// Only the HOURS of a repeating run's occurrence draw the split offer.
// Series whose times come from the rule, and kinds anchored to
// completion, never get it.

/**
 * Whether opening an occurrence's editor on a different TIME draws the
 * occurrence question instead of a silent save.
 *
 * The hours are compared and nothing else: a change to anything not
 * named as an hour triggers no offer, since only the hours can be held
 * to one occurrence.
 */
fun offersEditorTimeSplit(
    before: EventSeries,
    updated: EventSeries,
): Boolean =
    before.repeatsMoreThanOnce &&
            !before.timesFromRule &&
            // Completion-anchored series have no moment to hold the
            // change to.
            (!before.kind.canAnchorToCompletion ||
                    before.recurrenceAnchor != RecurrenceAnchor.AfterCompletion) &&
            movesOnlyItsHours(before, updated)

/**
 * Whether the edit moved the moment's HOURS and nothing else.
 *
 * An edit that also changes any other field gets the whole-event save.
 */
fun movesOnlyItsHours(
    before: EventSeries,
    updated: EventSeries,
): Boolean =
    (updated.time != before.time || updated.duration != before.duration) &&
            keepsEverythingButItsHours(before, updated)

/**
 * Whether every field listed in [FieldsComparedOutsideTheHours] reads
 * the same on both events.
 */
private fun keepsEverythingButItsHours(
    before: EventSeries,
    updated: EventSeries,
): Boolean = FieldsComparedOutsideTheHours.values.all { same ->
    same(before) == same(updated)
}

// ── Which fields are hours, which are not ──────────────────────────────

/** The fields whose change holds the occurrence to one day. */
val HoursFields: Set<String> = setOf(
    "startAnchor",
    "endAnchor",
    "duration",
    "declaredTime",
    "declaredDuration",
    "declaredEnd",
)

/**
 * The fields the offer does NOT compare, each with the reason why.
 */
val FieldsNotCompared: Map<String, String> = mapOf(
    "publishAsBusy" to
            "a side effect of the People choices, which are compared",
)

/**
 * Every other field of the event, as the value compared between the
 * stored event and the edited one.
 */
val FieldsComparedOutsideTheHours: Map<String, (EventSeries) -> Any?> = mapOf(
    "id" to { it: EventSeries -> it.id },
    "title" to { it: EventSeries -> it.title },
    "slug" to { it: EventSeries -> it.slug },
    "eventColour" to { it: EventSeries -> it.eventColour },
    "tags" to { e: EventSeries -> e.tags.map { it.id } },
    "startDate" to { it: EventSeries -> it.startDate },
    "endDate" to { it: EventSeries -> it.endDate },
    "spanEndDate" to { it: EventSeries -> it.spanEndDate },
    "dslRule" to { it: EventSeries -> it.dslRule },
    "qualifier" to { it: EventSeries -> it.qualifier },
    "location" to { it: EventSeries -> it.location },
    "links" to { it: EventSeries -> it.links },
    "phoneNumbers" to { it: EventSeries -> it.phoneNumbers },
    "tasks" to { it: EventSeries -> it.tasks },
    "alerts" to { it: EventSeries -> it.alerts },
    // Child events are compared by their ids.
    "innerEvents" to { it: EventSeries -> it.innerEvents.map(EventSeries::id).toSet() },
    "variantEvents" to {
        // Compared as a set, so reordering or repeating child ids counts as no change.
        it: EventSeries -> it.variantEvents.map(EventSeries::id).toSet()
    },
    "excludedVariantIds" to {
        // As a set, the order of excluded ids does not count as a change.
        it: EventSeries -> it.excludedVariantIds.toSet()
    },
    "allDay" to { it: EventSeries -> it.allDay },
    "draft" to { it: EventSeries -> it.draft },
    "kind" to { it: EventSeries -> it.kind },
    "relation" to { it: EventSeries -> it.relation },
    "parentId" to { it: EventSeries -> it.parentId },
    "recurrenceAnchor" to { it: EventSeries -> it.recurrenceAnchor },
    "innerAnchor" to { it: EventSeries -> it.innerAnchor },
    "innerAnchorOffsetDays" to { it: EventSeries -> it.innerAnchorOffsetDays },
    "innerAnchorOffsetMinutes" to {
        it: EventSeries -> it.innerAnchorOffsetMinutes
    },
    "doNotInterrupt" to { it: EventSeries -> it.doNotInterrupt },
    "visibility" to { it: EventSeries -> it.visibility },
    "followsBaseAlerts" to { it: EventSeries -> it.followsBaseAlerts },
    "disabledDefaultAlerts" to {
        it: EventSeries -> it.disabledDefaultAlerts
    },
    "occurrenceLimit" to { it: EventSeries -> it.occurrenceLimit },
    "resolvedEndDate" to { it: EventSeries -> it.resolvedEndDate },
    "resolvedEndStale" to { it: EventSeries -> it.resolvedEndStale },
    // People. `audience` is compared as its member ids, empty when it
    // is not a member list.
    "ownerId" to { it: EventSeries -> it.ownerId },
    "audience" to { it: EventSeries ->
        (it.audience as? EventAudience.Members)?.memberIds ?: emptySet()
    },
    "busyFor" to { it: EventSeries -> it.busyFor },
    "onCalendarOf" to { it: EventSeries -> it.onCalendarOf },
    "editableBy" to { it: EventSeries -> it.editableBy },
    // Structural pointers are compared by id.
    "outerEvent" to { it: EventSeries -> it.outerEvent?.id },
    "baseVariantEvent" to { it: EventSeries -> it.baseVariantEvent?.id },
)

/**
 * Hold a save whose occurrence should be asked for.
 *
 * Keeps the DRAFT in [CalendarState.pendingEditorSplit], so the answer
 * writes the draft the form held. Returns whether the save was held.
 */
fun CalendarState.holdForEditorSplit(
    draft: EventDraft,
    event: EventSeries?,
): Boolean {
    // With no occurrence moment recorded there is nothing to split at, so the save goes through
    // unheld.
    val splitAt = editorSplitAt ?: return false
    // A missing stored event or a draft event always takes the ordinary save.
    if (event == null || event.draft) return false
    // A pending child relation also takes the ordinary save, never the split question.
    if (pendingChildRelation != null) return false
    // Only an edit of the hours is asked for. Everything else saves as
    // it always saved.
    if (!offersEditorTimeSplit(event, event.withDraftValues(draft))) return false
    // Both the draft and the stored event are kept, so the answer is compared against the event as
    // it was when the question was asked.
    pendingEditorSplit = PendingEditorSplit(draft, event, splitAt)
    return true
}

/**
 * Answer "from this occurrence onward" for the editor.
 *
 * Only the HOURS are carried over, so a change to anything else saves
 * to the WHOLE series instead.
 */
fun CalendarState.saveEditorSplitFromHereOnward(pending: PendingEditorSplit) {
    val edited = pending.event.withDraftValues(pending.draft)
    // The hold already checked this, but the edit is derived again from the held draft and checked
    // again here. A split therefore never carries a change beyond the hours; such a change falls
    // back to the whole-series save.
    if (!movesOnlyItsHours(pending.event, edited)) {
        saveInsteadOfSplitting(pending)
        return
    }
    savingSplit(pending) {
        applyEditFromOccurrenceOnward(pending.event, pending.splitAt, edited)
        // Runs inside the save block, after the edit has been applied.
        leaveEditor(pending.event)
    }
}

/**
 * Answer "this occurrence only" for the editor; like
 * [saveEditorSplitFromHereOnward], a change beyond the hours saves to
 * the whole series instead.
 */
fun CalendarState.saveEditorSplitJustThisOne(pending: PendingEditorSplit) {
    val edited = pending.event.withDraftValues(pending.draft)
    if (!movesOnlyItsHours(pending.event, edited)) {
        // Same fallback as the onward answer: a change beyond the hours saves to the whole series.
        saveInsteadOfSplitting(pending)
        return
    }
    savingSplit(pending) {
        applyEditToSingleOccurrence(pending.event, pending.splitAt, edited)
        leaveEditor(pending.event)
    }
}

/**
 * Save the held draft to the whole series, logging that the split was
 * skipped.
 */
private fun CalendarState.saveInsteadOfSplitting(pending: PendingEditorSplit) {
    Logger.warning(
        LogTags.INNER_EVENT,
        "editor split held a change beyond the hours; saved to every event instead",
        eventId = pending.event.id,
    )
    // Cleared before the whole-event save, so the held question does not outlive the save that
    // replaced it.
    pendingEditorSplit = null
    saveEditedEvent(pending.draft, pending.event)
}

/**
 * Run [save] through the form's save guard; if it is refused, the
 * pending split is dropped.
 */
private fun CalendarState.savingSplit(
    pending: PendingEditorSplit,
    save: () -> Unit,
) {
    // A refused save clears the held split, so the question is not left hanging. On success,
    // leaveEditor clears it instead.
    if (!savingForm("save '${pending.event.title}'", save)) pendingEditorSplit = null
}

private fun CalendarState.leaveEditor(event: EventSeries) {
    pendingEditorSplit = null
    // The occurrence moment is cleared along with the held split. Otherwise a later save would be
    // held against a moment from this editor session.
    editorSplitAt = null
    // The open editor is closed only when it still shows this event.
    if (editingEvent?.id == event.id) editingEvent = null
    // Returns to the event detail when one is selected, otherwise to the tab the editor was opened
    // from.
    currentTab = if (selectedEventDetail != null) Tab.EventDetail else returnTab
}
