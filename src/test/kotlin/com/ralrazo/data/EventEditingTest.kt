/*
 * Adds a weekly Monday swim to an InMemoryEventRepository and edits it through an EventEditor that
 * writes into that same repository. January's days are then read back to check single-occurrence
 * edits, whole-series edits and deletions. A last test checks that updateEvent keeps an event's
 * inner-event links and variants.
 */
package com.ralrazo.data

import com.ralrazo.models.time
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlin.test.Test
import kotlin.test.assertEquals

/** Adding, editing and deleting events through the in-memory repository and the editor. */
class EventEditingTest {
    private val repository = InMemoryEventRepository()
    /**
     * The editor writes through RepositoryEventWriter into the same repository the tests read.
     */
    private val editor = EventEditor(RepositoryEventWriter(repository))
    private val jan = { d: Int -> LocalDate(2026, 1, d) }

    /**
     * Every Monday from 5 January at 07:00, lasting "1h".
     */
    private val swim = repository.addEvent(
        CreateEventRequest(id = "swim", title = "Swim", time = LocalTime(7, 0), date = jan(5), dslRule = "Mon", duration = "1h"),
    )

    /**
     * Reads the stored series again, because after an edit `swim` may no longer match what is
     * stored.
     */
    private fun stored() = repository.getAllRawEvents().single { it.id == "swim" }

    /** Each day of January with the titles shown on it. */
    private fun january(): Map<LocalDate, List<String>> = runBlocking {
        // Days with no events are dropped, so the keys are only days that show something.
        repository.getEvents(jan(1), jan(31)).mapValues { (_, day) -> day.map { it.title } }.filterValues { it.isNotEmpty() }
    }

    @Test
    fun anAddedEventShowsOnEachDayOfItsRule() {
        // The Mondays of January from the 5th: 5, 12, 19 and 26.
        assertEquals(listOf(jan(5), jan(12), jan(19), jan(26)), january().keys.sorted())
        val first = runBlocking { repository.getEvents(jan(5), jan(5)) }.getValue(jan(5)).single()
        assertEquals(LocalTime(7, 0), first.time)
        // "1h" is held as 60 minutes.
        assertEquals(60, first.duration.toTotalMinutes())
    }

    @Test
    fun editingOneOccurrenceLeavesTheOthersAndAWholeSeriesEditPassesOverIt() {
        // Changes only the 12th; the 19th keeps the series title.
        editor.applyToSingleOccurrence(swim, jan(12), swim.copy(title = "Swim (outdoor pool)"))
        assertEquals(listOf("Swim (outdoor pool)"), january()[jan(12)])
        assertEquals(listOf("Swim"), january()[jan(19)])

        // The whole-series edit starts from the freshly stored series, which now holds the
        // single-day change.
        editor.applyToWholeSeries(stored(), stored().copy(title = "Laps"))
        assertEquals(listOf("Laps"), january()[jan(5)])
        // The day's own title is its own; the series' new title does not overwrite it.
        assertEquals(listOf("Swim (outdoor pool)"), january()[jan(12)])
    }

    @Test
    fun deletingAnOccurrenceOrTheWholeSeries() {
        // Removing the 19th leaves the other three Mondays.
        editor.deleteOccurrence(swim, jan(19))
        assertEquals(listOf(jan(5), jan(12), jan(26)), january().keys.sorted())
        editor.deleteWholeSeries(stored())
        assertEquals(emptyMap(), january())
        // Deleting the whole series also removes the stored event, not just its days.
        assertEquals(emptyList(), repository.getAllRawEvents())
    }

    @Test
    fun anEditKeepsEveryInnerEventAndVariantTheEventHolds() {
        // The test refers to these series by their titles in lower case.
        val base = series("Ward", "Mon")
        repository.upsertEvent(base)
        for (child in listOf("Brief", "Round", "Early", "Late")) repository.upsertEvent(series(child, "Mon"))
        repository.insertInnerEventLink("ward", "brief")
        repository.insertInnerEventLink("ward", "round")
        val held = repository.getAllRawEvents().single { it.id == "ward" }
        // Adds two variants to the loaded event, next to the two inner-event links made through
        // the repository.
        for (id in listOf("early", "late")) held.addVariantEvent(repository.getAllRawEvents().single { it.id == id })

        // The update passes a copy of the held event with a new title. Both inner links and both
        // variants must still be there after it.
        repository.updateEvent(jan(5), "ward", held.copy(title = "Ward B"))

        val edited = repository.getAllRawEvents().single { it.id == "ward" }
        assertEquals("Ward B", edited.title)
        assertEquals(setOf("brief", "round"), edited.innerEvents.map { it.id }.toSet())
        assertEquals(setOf("early", "late"), edited.variantEvents.map { it.id }.toSet())
    }
}
