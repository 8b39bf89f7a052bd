package com.ralrazo.sharing

import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.NotePrivacy
import com.ralrazo.notes.NotesFolder
import org.layeredencryption.CryptoProvider

/** The app's notes, their privacy, and the folder built for a crypto provider. */
interface SharingNotes {
    /** The notes store. */
    fun store(): EventNotesStore
    /** The privacy the notes are kept under. */
    fun privacy(): NotePrivacy
    /** The notes folder that uses [provider]. */
    fun ledgers(provider: CryptoProvider): NotesFolder
}
