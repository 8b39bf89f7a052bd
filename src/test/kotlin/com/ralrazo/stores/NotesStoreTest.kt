/*
 * Tests EventNotesStore and NotesWindowJob. EventNotesStore keeps each event's notes as Markdown
 * files in a folder named after the event under a root, with date-named subfolders for single
 * occurrences and spans. NotesWindowJob makes and removes those date folders for occurrences near
 * a given day. The store gets a fixed today of 2026-05-04, so occurrence counts and forward lists
 * are repeatable. Further tests cover refused paths and titles, moving to a new root without
 * overwriting files already there, and NotesWatch, whose revision rises when a file changes
 * outside the app.
 */
package com.ralrazo.stores

import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.GeneratedNotes
import com.ralrazo.notes.NoteOccurrence
import com.ralrazo.notes.NoteScope
import com.ralrazo.notes.NotesEvent
import com.ralrazo.notes.NotesFolder
import com.ralrazo.notes.NotesWindow
import com.ralrazo.notes.NotesWindowJob
import com.ralrazo.notes.NotesWatch
import com.ralrazo.notes.NotesWindowSummary
import com.ralrazo.notes.OccurrenceFolder
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.LocalDate

class NotesStoreTest {
    /**
     * Every store in this class writes under this temp root.
     */
    private val root = Files.createTempDirectory("notes").toFile()
    private val today = LocalDate(2026, 5, 4)
    private val store = EventNotesStore(root, today = { today })
    /**
     * Title with a colon: its folder is named Team Standup without the colon, while the heading in
     * _note.md keeps it.
     */
    private val standup = NotesEvent("e1", "Team: Standup")
    /**
     * Occurrence folder for the single date today, named 2026-05-04 on disk.
     */
    private val may4 = OccurrenceFolder(today)

    @Test
    fun notesAreMarkdownFilesInTheEventsFolder() {
        // ensureFolder creates the folder and _note.md with the title as a level-one heading. A
        // new event has no notes and an empty description.
        store.ensureFolder(standup)
        val folder = File(root, "Team Standup")
        assertEquals("# Team: Standup\n", File(folder, "_note.md").readText())
        assertEquals(0, store.notesFor(standup, today).count)
        assertEquals("", store.notesFor(standup, today).description)

        store.writeDescription(standup, "Daily sync")
        assertEquals("Daily sync", store.readDescription(standup))
        val agenda = store.createSingleNote(standup, null, null, "Agenda", body = "## Items")
        // A second note with the same title gets " 2" added to its name instead of overwriting the
        // first.
        val again = store.createSingleNote(standup, null, null, "Agenda", body = "second")
        assertEquals(listOf("Agenda.md", "Agenda 2.md"), listOf(agenda.path, again.path))
        // Given an occurrence folder, the note goes into the date subfolder and has OCCURRENCE
        // scope.
        val room = store.createSingleNote(standup, may4, null, "Room", body = "4B")
        assertEquals("2026-05-04/Room.md", room.path)
        assertEquals(NoteScope.OCCURRENCE, room.scope)
        // A repeating master is listed apart from whole-event notes, so the list below holds only
        // the two Agenda files.
        store.createRepeatingMaster(standup, title = "Minutes", body = "- ")
        assertEquals("## Items", File(folder, "Agenda.md").readText())

        assertEquals(listOf("Agenda 2.md", "Agenda.md"), store.listWholeEventNotes(standup).map { it.filename }.sorted())
        assertTrue(store.listRepeatingMasters(standup).single().isRepeatingMaster)
        // On 2026-05-04 the count is 4: both Agenda notes, Room and the Minutes master.
        assertEquals(4, store.notesFor(standup, today).count)
        // Another day of the series sees the whole-event and repeating notes only.
        assertEquals(3, store.notesFor(standup, LocalDate(2026, 5, 5)).count)

        // writeNote replaces the text of the note at the path createSingleNote returned.
        store.writeNote(standup, room.path, "4C")
        assertEquals("4C", store.listOccurrenceNotes(standup, may4, null).single().rawMarkdown)
        // addressOf turns a note path into an absolute file path, and gives null once the file is
        // deleted.
        assertEquals(File(folder, "2026-05-04/Room.md").absolutePath, store.addressOf(standup, room.path))
        store.deleteNote(standup, room.path)
        assertTrue(store.listOccurrenceNotes(standup, may4, null).isEmpty())
        assertNull(store.addressOf(standup, room.path))
    }

    @Test
    fun seedingKeepsWhatIsThereWhenAskedAndForwardOccurrencesComeFromDisk() {
        // A span folder covers several dates, and its name joins start and end with " to ".
        val span = OccurrenceFolder(LocalDate(2026, 5, 10), LocalDate(2026, 5, 12))
        assertEquals("2026-05-10 to 2026-05-12", store.seedNoteIntoOccurrence(standup, "Minutes", "v1", span)?.path?.substringBefore('/'))
        // With overwrite false an existing note is left alone and null is returned, so the stored
        // text stays v1.
        assertNull(store.seedNoteIntoOccurrence(standup, "Minutes", "v2", span, overwrite = false))
        // A lookup by the span's start date finds the note seeded into the span.
        assertEquals("v1", store.listOccurrenceNotes(standup, OccurrenceFolder(span.start), null).single().rawMarkdown)
        // A folder dated 2026-04-01 lies before today and is not forward, so only the span is
        // listed.
        store.seedNoteIntoOccurrence(standup, "Minutes", "old", OccurrenceFolder(LocalDate(2026, 4, 1)))
        assertEquals(listOf(span), store.listForwardOccurrences(standup))
    }

    @Test
    fun pathsOutsideTheNotesFolderAndUntitledEventsAreRefused() {
        // A path that climbs out of the event folder is refused with IllegalArgumentException, and
        // nothing is written above the root.
        assertFailsWith<IllegalArgumentException> { store.writeNote(standup, "../../escape.md", "x") }
        assertFalse(File(root.parentFile, "escape.md").exists())
        // Null id and a blank title give no folder name, so ensuredFolderName is null and the
        // write reports failure through its Result instead of throwing.
        val untitled = NotesEvent(null, "  ")
        assertNull(store.ensuredFolderName(untitled))
        assertTrue(store.writeDescriptionResult(untitled, "x").isFailure)
    }

    @Test
    fun switchingRootCopiesNotesWithoutOverwriting() {
        store.ensureFolder(standup)
        store.createSingleNote(standup, null, null, "Agenda", body = "old root")
        // The target already holds an Agenda.md for this event, to show that the copy keeps it.
        val target = Files.createTempDirectory("vault").toFile()
        File(target, "Team Standup").mkdirs()
        File(target, "Team Standup/Agenda.md").writeText("already there")
        var kept: File? = null
        // onRootChanged receives the new root as a File.
        val moving = EventNotesStore(root, onRootChanged = { kept = it })
        // The target is given as a file URI string, and currentRootHasNotes is read before the
        // switch.
        moving.switchStorageRoot(target.toURI().toString(), hasExistingNotes = moving.currentRootHasNotes())
        assertEquals(target, kept)
        assertEquals("already there", moving.listWholeEventNotes(standup).single().rawMarkdown)
        // The description file, absent from the target, is copied across.
        assertEquals("# Team: Standup\n", moving.readDescription(standup))
    }

    @Test
    fun windowJobMakesFoldersAndRemovesOnlyEmptyOnesItMade() {
        val vault = NotesFolder(root)
        // GeneratedNotes is backed by .window.json in the root, and the job uses it across both
        // runs below.
        val job = NotesWindowJob(vault, GeneratedNotes(File(root, ".window.json")))
        // A single-day occurrence of e1 on the given day of May 2026.
        fun occurrence(day: Int) = NoteOccurrence("e1", "Standup", LocalDate(2026, 5, day), LocalDate(2026, 5, day), null, "Standup")
        val inWindow = listOf(occurrence(4), occurrence(11), occurrence(20))
        // On 2026-05-04 the occurrences of May 4 and May 11 are wanted and May 20 is not, so two
        // folders are made.
        assertEquals(NotesWindowSummary(created = 2, removed = 0, kept = 0), job.run(NotesWindow.wanted(inWindow, today)))
        assertTrue(File(root, "Standup/2026-05-11").isDirectory)
        assertFalse(File(root, "Standup/2026-05-20").exists())

        // A hand-written note makes the May 4 folder non-empty.
        File(root, "Standup/2026-05-04/Notes.md").writeText("written by hand")
        // A week later both folders have left the window: the empty one goes, the written one stays.
        val later = LocalDate(2026, 5, 25)
        // On 2026-05-25 May 20 is wanted and gets a folder. May 11 is empty and is removed, and
        // May 4 holds a note and is kept.
        assertEquals(NotesWindowSummary(created = 1, removed = 1, kept = 1), job.run(NotesWindow.wanted(inWindow, later)))
        assertTrue(File(root, "Standup/2026-05-04/Notes.md").isFile)
        assertFalse(File(root, "Standup/2026-05-11").exists())
        assertTrue(File(root, "Standup/2026-05-20").isDirectory)
    }

    @Test
    fun editsMadeOutsideTheAppRaiseTheRevision() {
        File(root, "Standup").mkdirs()
        // Watching starts on the root, and the sleep gives the watcher time to start before the
        // file is written.
        NotesWatch.watch(root)
        Thread.sleep(200)
        val before = NotesWatch.revision.value
        File(root, "Standup/Agenda.md").writeText("edited in another app")
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 seconds until the revision moves.
        while (NotesWatch.revision.value == before && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(NotesWatch.revision.value > before)
    }
}
