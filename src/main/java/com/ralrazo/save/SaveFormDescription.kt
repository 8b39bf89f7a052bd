package com.ralrazo.save

import com.ralrazo.models.EventSeries
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.NotesEvent
import com.ralrazo.ui.new_event.EventDraft

/**
 * The description to save with the form, if any.
 *
 * `null` if the form does not edit a saved event, or if the description is unchanged since the
 * form was opened.
 *
 * @param openedWith is the `_note.md` text as it stood when the form opened.
 */
fun formDescriptionOnSave(editsSavedEvent: Boolean, description: String?, openedWith: String?) : String? {
    // Null and "" count the same. "" to "" gives null, so nothing is written. "a" to null gives
    // "", which clears the text. "" to "a" gives "a".
    if (!editsSavedEvent) return null

    // do we have changes to write back? If no then dont overwrite with nothing
    return (description ?: "").takeUnless { it == (openedWith ?: "") }
}

/**
 * Hangs the description onto the event it describes.
 *
 * [EventNotesStore.ensureFolder] makes sure the event has a folder, so the text has somewhere to
 * be written.
 */
fun EventNotesStore.saveFormDescription(draft : EventDraft, event: EventSeries?) {
    // we only want to rewrite changes back to the event if they have changed
    // control flow -> we only touch for changes
    val descriptionOnSaveUnpacked = draft.descriptionOnSave ?: return

    // control flow -> we must have an event and a title
    val notesevent = event?.let { NotesEvent(it.id, draft.title.takeIf { title -> title.isNotBlank() } ?: return) } ?: return
    // A null event or a blank title returns before any folder is made. Otherwise the folder exists
    // before the text is written.
    ensureFolder(notesevent)
    writeDescription(notesevent, descriptionOnSaveUnpacked)
}
