package com.ralrazo.save

import com.ralrazo.CalendarState
import com.ralrazo.InnerEventDetail
import com.ralrazo.Tab
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.InnerEventAnchor
import com.ralrazo.ui.new_event.EventDraft
import com.ralrazo.relativeAnchorOf

/** Save the form [draft] over [innerEvent] of [outerEvent], applying
 * [timing] when given, and show the inner event's detail again.
 */
fun CalendarState.saveEditedInnerEvent(
    draft: EventDraft,
    innerEvent: EventSeries,
    outerEvent: EventSeries,
    timing: Pair<String, Int?>? = null,
) {
    val updated = innerEvent.withDraftValues(draft).withTiming(timing)

    updateEvent(innerEvent.id, updated)
    draft.links?.takeIf { it != innerEvent.links }?.let { replaceLinks(innerEvent.id, it) }
    // With null, the stored exclusions stay as they are. saveInnerChildFromForm writes an empty
    // set instead.
    draft.excludedVariantIds?.let {
        repository.saveVariantExclusions(updated.id, it)
    }

    // Re-point the open detail at the instance it was on.
    val occurrenceDate = selectedInnerEventDetail?.inner?.occurrenceDate ?: innerEvent.startDate
    selectedInnerEventDetail = InnerEventDetail(
        inner = EventInstance(updated, occurrenceDate),
        outer = outerEvent,
    )
    editingEvent = null
    // The pending child is cleared along with the editor, so neither outlives this save.
    clearPendingChild()
    currentTab = Tab.InnerEventDetail
}

/** This event placed with [timing]: its relative anchor and minutes when
 * one is found, otherwise a fixed date with no offset.
 */
private fun EventSeries.withTiming(timing: Pair<String, Int?>?): EventSeries {
    // Without timing, the current anchor and offset are kept.
    timing ?: return this

    // When no relative anchor is found, the event falls back to a fixed date and the given minutes
    // are dropped.
    val relative = relativeAnchorOf(timing.first, timing.second, duration.toTotalMinutes())
        ?: return copy(
            innerAnchor = InnerEventAnchor.FixedDate,
            innerAnchorOffsetMinutes = 0,
        )

    val (anchor, minutes) = relative
    return copy(
        innerAnchor = anchor,
        innerAnchorOffsetMinutes = minutes,
    )
}
