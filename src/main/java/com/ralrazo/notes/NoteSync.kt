package com.ralrazo.notes

import com.ralrazo.sharing.sync.SyncEngine

/** What a pass of [NoteSync] did. */
data class NoteSyncSummary(
    /** Whether any note file here was written or removed. */
    val changedFiles: Boolean,
    /** How many notes were sent out. */
    val published: Int,
    /** How many conflicting edits were kept beside their note. */
    val conflicts: Int,
)

/** Keeps the notes of shared events in step with the people they are shared with, through a [SyncEngine]. */
interface NoteSync {
    /** Checks the notes of every shared event. */
    fun checkAll(sync: SyncEngine): NoteSyncSummary

    /** Checks the notes of the event [eventId]. */
    fun checkEvent(sync: SyncEngine, eventId: String): NoteSyncSummary

    /** Checks the notes of the event titled [title], for an event not saved yet. */
    fun checkTitle(sync: SyncEngine, title: String): NoteSyncSummary

    /** Writes the notes that arrived through [sync] into the notes folder. */
    fun applyIncoming(sync: SyncEngine): NoteSyncSummary
}
