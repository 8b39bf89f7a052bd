package com.ralrazo.notes

/** Whether a note belongs to the whole event or to one occurrence of it. */
enum class NoteScope { EVENT, OCCURRENCE }

/**
 * What is known of a linked note's outside file: whether it can still be [reachable] at its
 * address, and whether it is [writable] there.
 */
data class LinkInfo(val reachable: Boolean, val writable: Boolean)

/**
 * One note as listed from the notes folder.
 *
 * @property filename the file's name, such as "Agenda.md".
 * @property rawMarkdown the note's text as stored.
 * @property modifiedAtEpochMillis when the file last changed.
 * @property path where the note lives inside its event's folder, such as "2026-05-04/Agenda.md";
 *   for a linked note, its outside address.
 * @property isRepeatingMaster whether this is a repeating note that new occurrences are seeded from.
 * @property link what is known of the outside file, for a linked note; null otherwise.
 */
data class NoteFile(
    val filename: String,
    val scope: NoteScope,
    val rawMarkdown: String,
    val modifiedAtEpochMillis: Long,
    val path: String = filename,
    val isRepeatingMaster: Boolean = false,
    val link: LinkInfo? = null,
)

/** What the event page shows of an event's notes: its description and how many notes it has. */
data class EventNotes(val description: String, val count: Int)
