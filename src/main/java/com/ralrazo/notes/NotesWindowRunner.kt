package com.ralrazo.notes

import com.ralrazo.data.EventRepository
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.spanEndDateFor
import com.ralrazo.models.time

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/**
 * One sweep that keeps the notes vault in line with the [notes window][NotesWindow] as of a
 * given day. It walks the occurrences near that day and checks each against the window:
 *
 *  - the folders wanted for in-window occurrences are brought in line via [NotesWindowJob];
 *  - each in-window occurrence that has not ended yet gets its repeating notes seeded.
 *
 * Seeded notes are stored without overwriting an existing file.
 */
class NotesWindowRunner(
    private val repository: EventRepository,
    private val store: EventNotesStore,
    private val vault: NotesFolder,
    private val generated: GeneratedNotes,
    private val renderer: TemplateRenderer,
) {
    /** Brings the vault in line with the window as of [today], seeding repeats. */
    suspend fun run(today: LocalDate): NotesWindowRun {
        // Fetching a wider range and then filtering keeps only occurrences with at least one day
        // inside the window.
        val instances = instancesNear(today).filter { isInWindow(it, today) }

        // Occurrences whose notes folder cannot be ensured are dropped, so the job never asks for
        // a folder for them.
        val occurrences = instances.mapNotNull(::noteOccurrence)
        val files = NotesWindowJob(vault, generated).run(NotesWindow.wanted(occurrences, today))

        // Seed each in-window occurrence's repeating notes, skipping the ones that already
        // ended before today.
        val seeded = instances.filter { endOf(it) >= today }.sumOf(::seedRepeatingNotes)

        return NotesWindowRun(files = files, repeatsSeeded = seeded)
    }

    /**
     * Occurrences that could be within the window. The date range reaches a week ahead and
     * a week plus the longest date-span back, so a long span that started earlier is still
     * caught; the window filter then discards what has no day inside.
     */
    private suspend fun instancesNear(today: LocalDate): List<EventInstance> {
        // Reaches back far enough that a span starting before the window but ending inside it is
        // still fetched.
        val longestSpan = longestSpanDays()
        // For example, with a longest span of 10 days, this starts 17 days before today.
        val from = today.minus(NotesWindow.DAYS_BACK + longestSpan, DateTimeUnit.DAY)
        val to = today.plus(NotesWindow.DAYS_AHEAD, DateTimeUnit.DAY)
        // The same event and date may be listed more than once, so each occurrence is deduplicated
        // here and handled once.
        return repository.getEvents(from, to).values.flatten()
            .filter(::takesNotes)
            .distinctBy { it.event.id to it.occurrenceDate }
    }

    /** Whether [instance] has any day inside the window. */
    private fun isInWindow(instance: EventInstance, today: LocalDate): Boolean =
        NotesWindow.isInWindow(instance.occurrenceDate, endOf(instance), today)

    /** An occurrence that takes notes: skips owned instances, drafts and untitled events. */
    private fun takesNotes(instance: EventInstance): Boolean =
        instance.owner == null && !instance.event.draft && instance.event.title.isNotBlank()

    /** The longest date-span in the calendar, in days (0 when there is none). */
    private fun longestSpanDays(): Int {
        // A span ending before its start is counted as 0 days. No date-spans at all also gives 0,
        // so the range is then just a week each way.
        val longest = repository.getAllRawEvents()
            .filter { it.kind.isDateSpan }
            .maxOfOrNull { it.startDate.daysUntil(it.spanEndDateFor(it.startDate)) }
        return longest?.coerceAtLeast(0) ?: 0
    }

    /** The last day an occurrence covers — its window endpoint. */
    private fun endOf(instance: EventInstance): LocalDate =
        occurrenceFolder(instance.event, instance.occurrenceDate).end

    /** The notes-resolved occurrence an in-window instance would ensure & seed. */
    private fun noteOccurrence(instance: EventInstance): NoteOccurrence? {
        val event = instance.event
        // A null folder name skips this instance.
        val folder = store.ensuredFolderName(event.notesEvent()) ?: return null
        return NoteOccurrence(
            eventId = event.id,
            eventTitle = event.title,
            startDate = instance.occurrenceDate,
            endDate = endOf(instance),
            noteTargetTime = startTimeOf(event),
            folderName = folder,
        )
    }

    /** The event's start time, or null for all-day events and date-spans. */
    private fun startTimeOf(event: EventSeries): LocalTime? =
        event.time.takeIf { !event.allDay && !event.kind.isDateSpan }

    /**
     * Seeds every "repeating notes" master into [instance]'s occurrence, returning how many
     * were written. A failure on one note skips it rather than aborting the rest.
     */
    private fun seedRepeatingNotes(instance: EventInstance): Int {
        val event = instance.event
        val masters = store.listRepeatingMasters(event.notesEvent())
        // Returning early avoids resolving the occurrence folder when there is nothing to seed.
        if (masters.isEmpty()) return 0
        val occurrence = occurrenceFolder(event, instance.occurrenceDate)
        // runCatching catches any Throwable, so a failed note counts as not written.
        return masters.count { master ->
            runCatching { seed(event, master, occurrence) }.getOrDefault(false)
        }
    }

    /** Copies one master into the occurrence, rendered against the occurrence's own dates. */
    private fun seed(event: EventSeries, master: NoteFile, occurrence: OccurrenceFolder): Boolean {
        // For example, "Agenda.md" becomes the title "Agenda".
        val title = master.filename.removeSuffix(".md")
        val context = buildNoteContext(
            event,
            occurrence.start,
            null,
            null,
            title,
            occurrence.end,
            // The occurrence's start again, as an ISO date string.
            occurrence.start.toString(),
        )
        val rendered = renderer.render(master.rawMarkdown, context)
        // With overwrite off, an existing file is kept; a null result is counted as not written.
        return store.seedNoteIntoOccurrence(event.notesEvent(), title, rendered, occurrence, overwrite = false) != null
    }
}
