package com.ralrazo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.data.EventEditor
import com.ralrazo.data.EventRepository
import com.ralrazo.data.UnseenReference
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries
import com.ralrazo.models.dayAfterEdit
import com.ralrazo.models.repeatsWithinDay
import com.ralrazo.models.timesFromRule
import com.ralrazo.ui.new_event.containmentLengthMinutes
import com.ralrazo.ui.new_event.findContainingEvent
import com.example.cal.RuleFactory
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

class CalendarState(
    private val repository: EventRepository,
    private val unsavedDayVariantIds: MutableSet<String>,
) {
    private val editor = EventEditor(repository, unsavedDayVariantIds, view = this)

    private var splitting = false

    var afterEventUpdated: ((EventSeries) -> Unit)? = null

    var afterEventDeleted: ((String) -> Unit)? = null

    var afterEventsChanged: (() -> Unit)? = null

    /** The attach-to-parent prompt awaiting a decision, or null. */
    var pendingAttachOffer by mutableStateOf<PendingAttachOffer?>(null)
        private set

    /** Offer to attach the event [childId] to a loaded event that contains it at [date]
     *  and [time], unless the event is already linked to something. Clears the offer
     *  when there is no containing event. */
    fun offerAttachIfContained(childId: String, date: LocalDate, time: LocalTime? = null) {
        // Already linked to something — don't prompt again.
        val saved = findRawEvent(childId)
        if (saved != null && saved.relation != EventRelation.Standalone) return
        // Search every loaded occurrence.
        val candidates = events.values.flatten()
        val containing = findContainingEvent(
            occurrences = candidates,
            date = date,
            time = time,
            newEventId = childId,
            // Containment length of the saved event; 0 when it isn't saved yet.
            minLengthMinutes = saved?.let { containmentLengthMinutes(it) } ?: 0
        )
        // No containing event yields null, which clears any earlier offer.
        pendingAttachOffer = containing?.let { PendingAttachOffer(childId, it) }
    }

    /** Drop the current attach prompt (decline or answered). */
    fun dismissAttachOffer() {
        pendingAttachOffer = null
    }

    /** References of the [changed] and [unsaved] events that aren't seen, as reported
     *  by the repository. */
    fun unseenReferences(changed: List<EventSeries>, unsaved: List<EventSeries> = emptyList()): List<UnseenReference> =
        repository.unseenReferences(changed, unsaved)

    /** displayName per memberId of the sharing members. */
    fun getMemberNames(): Map<String, String> =
        sharingMembers.associate { it.memberId to it.displayName }

    /** Update an event in the repository by ID, then refresh the loaded window, the
     *  selected occurrence and the listeners. */
    fun updateEvent(id: String, updated: EventSeries) {
        val stored = findRawEvent(id)
        if (refusesPartnerEvent(stored, "edit")) return
        if (refusesInviteCopy(stored, "edit", updated)) return
        unsavedDayVariantIds -= id
        val entry = loadedEvents.entries.firstOrNull { (_, evs) -> evs.any { it.id == id } }
        val existing = entry?.value?.firstOrNull { it.id == id }?.event
        // The date key of the first loaded day holding the event is the base date for the save.
        // The new start date is used only when the event isn't loaded.
        val baseDate = entry?.key ?: updated.startDate
        // When the save reports failure, the method stops here, so the loaded window, the
        // selection and the listeners keep their pre-edit state. The id has already been removed
        // from unsavedDayVariantIds by this point.
        if (!stored("save '${updated.title}'") { repository.updateEvent(baseDate, id, updated) }) return
        resetEventsFeed()
        // Keep the loaded instance's links, phone numbers and tasks.
        val preservedLinks = existing?.links ?: updated.links
        val preservedPhones = existing?.phoneNumbers ?: updated.phoneNumbers
        val preservedTasks = existing?.tasks ?: updated.tasks
        // When the event wasn't loaded, the links, phones and tasks come from the update itself.
        val applied = updated.copy(
            links = preservedLinks,
            phoneNumbers = preservedPhones,
            tasks = preservedTasks,
        )
        selectedOccurrence?.let { (current, at) ->
            if (current.id == id) {
                // The selected day is recomputed from the pre-edit event, the old date and the
                // applied event, so the selection follows the edit.
                selectedOccurrence = OpenOccurrence(applied, at.copy(
                    date = dayAfterEdit(current, at.date, applied)
                ))
            }
        }
        // A whole-window reload runs when occurrence dates may move, or when the location changed
        // for a rule that needs a place. Otherwise the instances are patched in place on the dates
        // they already have.
        if (occurrenceDatesChanged(existing, updated) || skyMovedWithPlace(existing, updated)) reloadWindow()
        else {
            setLoadedEvents(replaceEventInWindow(id, applied))
            // Variants are refreshed only in the patch branch.
            refreshVariantsOf(existing, updated)
        }
        // The listener fires only for events that were loaded, and it receives the update without
        // the preserved links, phones and tasks.
        if (existing != null) afterEventUpdated?.invoke(updated)
        afterEventsChanged?.invoke()
        // This runs only when the event existed in the repository, and it passes the stored
        // pre-edit copy.
        if (stored != null) editor.keepMovedDayOffItsOccurrence(stored, updated)
        // Not done while splitting.
        if (!splitting && stored != null) editor.promoteStrandedDayCopies(stored, updated)
    }

    /** Whether the edit may have moved occurrence dates: the rule, the start or the end
     *  changed, or the event wasn't loaded. */
    private fun occurrenceDatesChanged(existing: EventSeries?, updated: EventSeries): Boolean =
        existing == null ||
            existing.dslRule != updated.dslRule ||
            existing.startDate != updated.startDate ||
            endsDiffer(existing, updated)

    /** Whether the end date, the occurrence limit or the resolved end date changed. */
    private fun endsDiffer(existing: EventSeries, updated: EventSeries): Boolean =
        existing.endDate != updated.endDate ||
            existing.occurrenceLimit != updated.occurrenceLimit ||
            existing.resolvedEndDate != updated.resolvedEndDate

    /** The location changed and the rule needs a place, so occurrences must be recomputed. */
    private fun skyMovedWithPlace(existing: EventSeries?, updated: EventSeries): Boolean =
        existing != null &&
            existing.location != updated.location &&
            RuleFactory.needsPlace(updated.dslRule)

    /** For a selected event timed by its rule and occurring once a day, take over the
     *  tick its instance has in [freshEvents] on the selected date. */
    private fun followOpenOccurrence(freshEvents: Map<LocalDate, List<EventInstance>>) {
        val (event, at) = selectedOccurrence ?: return
        // Events that repeat within a day have no single tick to follow, so their selected time is
        // left alone.
        if (event.timesFromRule && !event.repeatsWithinDay) {
            // This stops when the event has no instance on the selected date.
            val instance = freshEvents[at.date]?.firstOrNull { it.id == event.id } ?: return
            val tick = instance.tick ?: return
            if (tick != at.time) {
                selectedOccurrence = OpenOccurrence(event, at.copy(time = tick))
            }
        }
    }

    private fun refreshVariantsOf(existing: EventSeries?, updated: EventSeries) {
        // Reload the variants linked before or after the edit and show them.
        val involved = (updated.variantEvents + (existing?.variantEvents ?: emptySet()))
            .mapTo(HashSet()) { it.id }
        // With no variants involved, the repository isn't queried.
        if (involved.isEmpty()) return
        val refreshed = repository.findRawEvents(involved).associateBy { it.id }
        setLoadedEvents(replaceEventsInWindow(refreshed))
        selectedOccurrence?.let { (open, at) ->
            refreshed[open.id]?.let { selectedOccurrence = OpenOccurrence(it, at) }
        }
    }

    /** Map a single event update back into the windowed events map. */
    private fun replaceEventInWindow(
        id: String,
        updated: EventSeries
    ): Map<LocalDate, List<EventInstance>> = replaceEventsInWindow(mapOf(id to updated))

    /** Map many event updates back into the windowed events map in one pass. */
    private fun replaceEventsInWindow(
        updates: Map<String, EventSeries>
    ): Map<LocalDate, List<EventInstance>> =
        loadedEvents.mapValues { (_, dayEvents) ->
            if (dayEvents.none { it.id in updates }) return@mapValues dayEvents
            dayEvents.map { instance ->
                updates[instance.id]?.let { instance.copy(event = it) } ?: instance
            }
        }

    /** Add [variant] to the base event's variants and save the base event. */
    private fun linkVariant(baseEventId: String, variant: EventSeries) {
        // A missing base event is silently ignored.
        val base = findRawEvent(baseEventId) ?: return
        base.addVariantEvent(variant)
        // This is saved directly, without the stored() check or any window refresh.
        repository.updateEvent(base.startDate, baseEventId, base)
    }

    /** Add [inner] to the outer event's inner events and save the outer event. */
    private fun linkInnerEvent(outerEventId: String, inner: EventSeries) {
        val outer = findRawEvent(outerEventId) ?: return
        outer.addInnerEvent(inner)
        repository.updateEvent(outer.startDate, outerEventId, outer)
    }

    /** Find a raw event held in the repository by ID, or null if missing. */
    fun findRawEvent(eventId: String): EventSeries? =
        repository.findRawEvents(setOf(eventId)).firstOrNull()
}
