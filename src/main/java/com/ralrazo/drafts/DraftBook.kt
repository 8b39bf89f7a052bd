package com.ralrazo.drafts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.data.EventRepository

/**
 * The drafts-to-resume store: every unfinished draft, persisted through the [repository].
 *
 * A draft is not a record. This class holds the whole draft list as observable state and reloads it
 * from the repository after each add or removal. [ownsDraftParent] tells whether any draft would place
 * a child under a given parent.
 */
class DraftBook(private val repository: EventRepository) {
    /** Every draft, as the repository returns them. */
    var all: List<StoredDraft> by mutableStateOf(repository.drafts())
        /**
         * Only save and remove change the list, so it always mirrors the repository after each
         * write.
         */
        private set

    /** Adds a draft, or replaces the one with the same id. */
    fun save(draft: StoredDraft) {
        repository.saveDraft(draft)
        // Re-read rather than patched in place, so a replaced draft shows the stored copy, in the
        // repository's order.
        all = repository.drafts()
    }

    /** Abandons one draft, returning it so the caller can offer to undo the removal. */
    fun remove(id: String): StoredDraft? {
        // An unknown id returns null and leaves the repository untouched.
        val draft = all.find { it.id == id } ?: return null
        repository.deleteDraft(id)
        // The open-draft record is cleared only when it names this draft, so it never points at a
        // row deleted here.
        if (repository.openDraftId == id) repository.openDraftId = null
        all = repository.drafts()
        return draft
    }

    /** Puts a removed draft back. */
    fun restore(draft: StoredDraft) = save(draft)

    fun find(id: String): StoredDraft? = all.find { it.id == id }

    /** Whether some draft would place a child under this parent. */
    fun ownsDraftParent(eventId: String): Boolean = all.any { it.draftParentId() == eventId }

    /** The draft carrying this event's edit, if one is saved for it. */
    fun forEvent(eventId: String): StoredDraft? = all.find { it.eventId == eventId }
}
