package com.ralrazo

import com.ralrazo.data.EventRepository
import com.ralrazo.ics.icsCategoriesNeedingTags
import com.ralrazo.ics.icsCategoryTagColour
import com.ralrazo.ics.IcsFileImportResult
import com.ralrazo.ics.toEventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.PhoneNumber
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.example.cal.ics.IcsEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

// This file is an excerpt: part of the CalendarState class. It covers showing phone numbers on
// an event, confirming an ICS file import and writing its events with their tags and links.
// Members used here but declared elsewhere in the class:
//   private var loadedEvents: Map<LocalDate, List<EventInstance>>
//   var selectedEventDetail: Pair<EventSeries, LocalDate>?
//   val icsFileImport: IcsFileImportResult
//   var tags: List<EventTag>
//   fun refreshEvents()
//   private fun closeIcsFileImport(preview: IcsFileImportResult)
//   private fun mergeIcsLinks(ics: IcsEvent, eventId: String, current: List<EventLink>)
class CalendarState(
    val repository: EventRepository,
    private val importWrites: CoroutineDispatcher,
    private val scope: CoroutineScope,
    private val icsImportRunning: AtomicBoolean,
) {
    /** Replaces [eventId]'s numbers everywhere the event is shown; nothing is saved. */
    private fun showPhoneNumbers(eventId: String, numbers: List<PhoneNumber>) {
        // Days without the event keep their existing list.
        loadedEvents = loadedEvents.mapValues { (_, dayEvents) ->
            if (dayEvents.none { it.id == eventId }) dayEvents
            else dayEvents.map { instance ->
                if (instance.id == eventId) {
                    instance.copy(event = instance.event.copy(phoneNumbers = numbers))
                } else {
                    instance
                }
            }
        }
        selectedEventDetail?.let { (series, occ) ->
            if (series.id == eventId) {
                selectedEventDetail = series.copy(phoneNumbers = numbers) to occ
            }
        }
    }

    /** Saves the previewed `.ics` import; does nothing while another import is running. */
    fun confirmIcsFileImportPreview() {
        val preview = icsFileImport as? IcsFileImportResult.Found ?: return
        // Only one import may run at a time: a second confirm while the flag is set returns
        // without writing.
        if (!icsImportRunning.compareAndSet(false, true)) return
        scope.launch(importWrites) {
            try {
                writeIcsFileImport(preview.events)
                closeIcsFileImport(preview)
            } finally {
                // Cleared even when the write throws, so a failed import does not block later
                // ones.
                icsImportRunning.set(false)
            }
            // Skipped when the write throws, because the exception leaves the coroutine before
            // reaching here.
            repository.rearmAlerts()
            refreshEvents()
        }
    }

    /**
     * Writes the events an `.ics` file brought in, keeping the tags and
     * links that stored events with the same id already have.
     */
    private suspend fun writeIcsFileImport(events: List<IcsEvent>) {
        val existing = repository.getAllRawEvents().associateBy { it.id }
        // Resolve every category against Your Tags once, creating the tags
        // that do not exist yet.
        val categoryTags = tagsForIcsCategories(events.flatMap { it.categories })
        val prepared = events.map { ics ->
            val series = ics.toEventSeries()
            // Lowercased with Locale.ROOT to match the map's keys; categories with no tag are
            // dropped.
            val imported = ics.categories.mapNotNull { categoryTags[it.lowercase(Locale.ROOT)] }
            val withTags = series.copy(
                tags = ((existing[series.id]?.tags ?: emptyList()) + imported).distinctBy { it.id }
            )
            ics to if (withTags.tags.isEmpty()) series else withTags
        }
        // All events are stored first, so the link and description steps below work on saved
        // events.
        repository.upsertEvents(prepared.map { it.second })
        prepared.forEach { (ics, series) ->
            val existingLinks = existing[series.id]?.links ?: emptyList()
            mergeIcsLinks(ics, series.id, existingLinks)
            repository.fillImportedDescription(series, ics.description)
        }
    }

    /**
     * Which [EventTag] each category resolves to, keyed by its lowercased
     * name, creating a tag where none has that name yet.
     */
    private suspend fun tagsForIcsCategories(categories: List<String>): Map<String, EventTag> {
        // With no categories, the repository is not read at all.
        if (categories.isEmpty()) return emptyMap()
        val tags = repository.yourTags()
        val byCategory = HashMap<String, EventTag>()
        for (tag in tags) {
            // getOrPut keeps the first tag per trimmed, lowercased name, so "Work " and "work" map
            // to whichever comes first.
            byCategory.getOrPut(tag.name.trim().lowercase(Locale.ROOT)) { tag }
        }
        val untagged = categories.icsCategoriesNeedingTags(tags)
        for (name in untagged) {
            byCategory[name.lowercase(Locale.ROOT)] = repository.addTag(
                name,
                icsCategoryTagColour(name),
                ThemeColourTransformer.Theme.LIGHT,
            )
        }
        // Your Tags is reread only when tags were created.
        if (untagged.isNotEmpty()) this.tags = repository.yourTags()
        return byCategory
    }

}
