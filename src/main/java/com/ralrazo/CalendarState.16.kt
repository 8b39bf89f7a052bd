package com.ralrazo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.data.CreateEventRequest
import com.ralrazo.data.EventEditor
import com.ralrazo.data.EventRepository
import com.ralrazo.drafts.DraftBook
import com.ralrazo.drafts.DraftKeeper
import com.ralrazo.helper.Uuid
import com.ralrazo.ics.IcsFileImportResult
import com.ralrazo.ics.foundLinks
import com.ralrazo.models.DeltaField
import com.ralrazo.models.EventLink
import com.ralrazo.models.EventLinks
import com.ralrazo.models.EventSeries
import com.ralrazo.models.movesWithHost
import com.example.cal.RuleOutput
import com.example.cal.ics.IcsEvent
import kotlinx.datetime.LocalDate

class CalendarState(
    private val repository: EventRepository,
    private val draftBook: DraftBook,
    private val draftKeeper: DraftKeeper,
    private val editor: EventEditor,
) {
    // The group page to reopen once a variant edit started from a shift prompt is done.
    private var variantEditReturnsToGroup: String? = null

    // Day variants created for an edit that has not been saved yet.
    private val unsavedDayVariantIds = mutableSetOf<String>()

    /**
     * True only while splitFromOccurrence runs. The finally below resets it even if saving throws.
     */
    private var splitting = false

    private fun mergeIcsLinks(ics: IcsEvent, eventId: String, current: List<EventLink>) {
        val merged = EventLinks.mergeFound(current, foundLinks(ics), "ics_file") { Uuid.generate() }
        // Writes only when merging found links changed the list, so an import with nothing new
        // leaves the stored links untouched.
        if (merged != current) repository.replaceLinks(eventId, merged, false)
    }

    private fun closeIcsFileImport(preview: IcsFileImportResult) {
        // Identity check: only the preview that is still showing gets closed. If a newer import
        // has replaced it, the newer one stays open.
        if (icsFileImport !== preview) return
        icsFileImport = null
        if (currentTab == Tab.IcsImportPreview) currentTab = returnTab
    }

    /** Start creating a variant of an existing series. */
    fun startCreatingVariant(baseEvent: EventSeries) {
        if (refusesPartnerEvent(baseEvent, "add a variant to")) return
        if (refusesInviteCopy(baseEvent, "add a variant to")) return
        pendingParentEventId = baseEvent.id
        pendingParentDslRule = baseEvent.dslRule
        pendingParentEvent = baseEvent
        pendingChildRelation = ChildRelation.VARIANT
        discardUnfinishedDraftParent()
        editingEvent = null
        newEventStartDate = null
        newEventPrefill = null
        currentTab = Tab.NewEvent
    }

    /** Edit an inner event from the outer event's page. */
    fun startEditingInnerEvent(inner: EventSeries, outer: EventSeries) {
        if (refusesPartnerEvent(outer, "edit an inner event of")) return
        editingEvent = inner
        pendingParentEvent = outer
        pendingChildRelation = ChildRelation.EDIT_INNER_EVENT
        newEventStartDate = null
        currentTab = Tab.NewEvent
    }

    // --- A shift was changed on a given day: edit every day or just that one ---
    var shiftDayEdit by mutableStateOf<ShiftDayEdit?>(null)
        private set

    fun askToEditShiftOnDay(shift: EventSeries, date: LocalDate) {
        shiftDayEdit = ShiftDayEdit(shift, date)
    }

    fun dismissShiftDayEdit() { shiftDayEdit = null }

    fun editShiftEveryDay() {
        val asked = shiftDayEdit ?: return
        // The prompt is cleared before any refusal or lookup, so a refused or failed edit still
        // dismisses it.
        shiftDayEdit = null
        // Prefers the stored copy of the shift over the one captured when the prompt opened,
        // falling back to it if none is found.
        val shift = findRawEvent(asked.shift.id) ?: asked.shift
        // Editing every day needs a group; without one nothing opens.
        val group = groupBaseOf(shift) ?: return
        variantEditReturnsToGroup = group.id
        startEditingVariant(shift, group)
    }

    fun editShiftJustOneDay() {
        val asked = shiftDayEdit ?: return
        shiftDayEdit = null
        val shift = findRawEvent(asked.shift.id) ?: asked.shift
        // May be null, which also clears any earlier return page.
        val group = groupBaseOf(shift)
        if (refusesPartnerEvent(shift, "edit a day of")) return
        val day = RuleOutput(asked.date)
        val existing = singleInstanceVariantFor(shift, day)
        val copy = existing ?: createSingleInstanceVariant(shift, day, shift)
        // Only variants made here are tracked, so dropUnsavedDayVariants never deletes a day
        // variant that already existed.
        if (existing == null) unsavedDayVariantIds.add(copy.id)
        variantEditReturnsToGroup = group?.id
        startEditingVariant(copy, shift)
    }

    /** Reopens the group a variant edit came from; true if its page is now showing. */
    fun returnFromVariantEdit(): Boolean {
        val groupId = variantEditReturnsToGroup ?: return false
        // Cleared before opening, so the return happens at most once.
        variantEditReturnsToGroup = null
        openEventGroupById(groupId)
        // The open call may not switch tabs; the tab check tells the caller whether the group page
        // is showing.
        return currentTab == Tab.EventGroupDetail
    }

    fun startEditingVariant(variant: EventSeries, base: EventSeries) {
        if (refusesPartnerEvent(base, "edit a variant of")) return
        if (refusesInviteCopy(base, "edit a variant of")) return
        editingEvent = variant
        pendingParentEvent = base
        pendingChildRelation = ChildRelation.EDIT_VARIANT
        newEventStartDate = null
        currentTab = Tab.NewEvent
    }

    fun startCreatingInnerEvent(outerEvent: EventSeries) {
        if (refusesPartnerEvent(outerEvent, "add an inner event to")) return
        pendingParentEventId = outerEvent.id
        pendingParentEvent = outerEvent
        pendingChildRelation = ChildRelation.INNER_EVENT
        discardUnfinishedDraftParent()
        editingEvent = null
        newEventStartDate = null
        newEventPrefill = null
        currentTab = Tab.NewEvent
    }

    fun returnFromChildFlow() {
        editingEvent = null
        clearPendingChild()
        val group = selectedEventGroup
        // Falls back in order: the event page, then the group page reopened by id, then the saved
        // return tab.
        currentTab = if (selectedEventDetail != null) {
            Tab.EventDetail
        } else if (group != null) {
            openEventGroupById(group.id)
            Tab.EventGroupDetail
        } else {
            returnTab
        }
    }

    /** Stores the event as a draft parent that a child flow can link to. */
    fun addEventForLinking(request: CreateEventRequest): EventSeries {
        // Saved as a draft and owned by draftKeeper, so it can be discarded if the child flow is
        // not finished.
        val event = repository.addEvent(request.copy(isDraft = true))
        pendingDraftParent = event
        draftKeeper.ownDraftParent(event.id)
        refreshEvents()
        return event
    }

    fun singleInstanceVariantFor(base: EventSeries, occurrence: LocalDate): EventSeries? =
        editor.singleInstanceVariantFor(base, occurrence)

    fun singleInstanceVariantFor(base: EventSeries, occurrence: RuleOutput): EventSeries? =
        editor.singleInstanceVariantFor(base, occurrence)

    fun applyEditToSingleOccurrence(base: EventSeries, occurrence: LocalDate, edited: EventSeries) {
        applyEditToSingleOccurrence(base, RuleOutput(occurrence), edited)
    }

    fun applyEditToSingleOccurrence(base: EventSeries, occurrence: RuleOutput, edited: EventSeries) {
        if (refusesPartnerEvent(base, "edit a day of")) return
        if (refusesInviteCopy(base, "edit a day of")) return
        // A failed save leaves the open page as it was.
        if (!stored("save a day of '${base.title}'") {
                editor.applyToSingleOccurrence(base, occurrence, edited)
            }
        ) return
        val open = selectedOccurrence ?: return
        // The open page showed this day of the base: point it at the day's variant.
        if (open.event.id == base.id && open.at.date == occurrence.date) {
            editor.singleInstanceVariantFor(base, occurrence)?.let { copy ->
                selectedOccurrence = OpenOccurrence(findRawEvent(copy.id) ?: copy, open.at)
            }
        }
    }

    fun editSingleOccurrence(base: EventSeries, occurrence: LocalDate) {
        editSingleOccurrence(base, RuleOutput(occurrence))
    }

    fun editSingleOccurrence(base: EventSeries, occurrence: RuleOutput) {
        if (refusesPartnerEvent(base, "edit a day of")) return
        if (refusesInviteCopy(base, "edit a day of")) return
        val existing = singleInstanceVariantFor(base, occurrence)
        val variant = existing ?: createSingleInstanceVariant(base, occurrence, base)
        // Only a page showing this base on this date is repointed to the variant.
        if (selectedOccurrence?.event?.id == base.id && selectedOccurrence?.at?.date == occurrence.date) {
            selectedOccurrence = OpenOccurrence(variant, occurrence)
        }
        startEditingEvent(variant)
        if (existing == null) unsavedDayVariantIds.add(variant.id)
    }

    /** Deletes day variants that were created for an edit but never got a draft or children. */
    private fun dropUnsavedDayVariants() {
        // Iterates over a copy because ids are removed from the set inside the loop.
        for (id in unsavedDayVariantIds.toList()) {
            // A variant with a draft stays tracked and is checked again on a later call.
            if (draftBook.forEvent(id) != null) continue
            // Dropped from tracking before the remaining checks, so a variant that is gone or has
            // children is forgotten but never deleted.
            unsavedDayVariantIds.remove(id)
            val stored = findRawEvent(id) ?: continue
            if (hasChildren(stored)) continue
            // The base is read before the delete so the open page can fall back to it.
            val base = stored.parentId?.let { findRawEvent(it) }
            deleteEvent(stored.startDate, id)
            pointOpenPageAtBase(id, base)
        }
    }

    /**
     * Counts both embedded inner events and any stored event naming this one as parent.
     */
    private fun hasChildren(event: EventSeries): Boolean =
        event.innerEvents.isNotEmpty() || repository.allRawEvents.any { it.parentId == event.id }

    private fun pointOpenPageAtBase(variantId: String, base: EventSeries?) {
        val open = selectedOccurrence ?: return
        if (open.event.id != variantId) return
        // With no base found, the open page is cleared.
        selectedOccurrence = base?.let { OpenOccurrence(it, open.at) }
    }

    private fun createSingleInstanceVariant(base: EventSeries, occurrence: RuleOutput, edited: EventSeries): EventSeries =
        editor.createSingleInstanceVariant(base, occurrence, edited)

    fun applyEditToWholeSeries(base: EventSeries, edited: EventSeries, keepOwnFields: Set<DeltaField> = emptySet()) {
        if (refusesPartnerEvent(base, "edit")) return
        if (refusesInviteCopy(base, "edit", edited)) return
        stored("save '${base.title}'") {
            editor.applyToWholeSeries(base, edited, keepOwnFields)
        }
    }

    fun applyEditFromOccurrenceOnward(base: EventSeries, splitAt: RuleOutput, edited: EventSeries) {
        if (refusesPartnerEvent(base, "edit")) return
        if (refusesInviteCopy(base, "edit", edited)) return
        var continuation: EventSeries? = null
        splitting = true
        try {
            stored("save '${base.title}' from a day onward") {
                continuation = editor.splitFromOccurrence(base, splitAt, edited)
            }
        } finally {
            splitting = false
        }
        // Null when the save failed or the editor returned no series.
        val split = continuation ?: return
        // A split into a new series hands it the tasks and inner events from the split day on.
        if (split.id != base.id) {
            giveTasks(base, split, splitAt.date)
            giveInnerEvents(base, split, splitAt.date)
        }
    }

    private fun giveInnerEvents(base: EventSeries, continuation: EventSeries, splitDate: LocalDate) {
        base.innerEvents
            .filter { it.innerAnchor.movesWithHost || it.startDate >= splitDate }
            .forEach { inner -> copyInnerEvent(inner, continuation.id) }
        refreshEvents()
    }
}
