package com.ralrazo.drafts

import com.ralrazo.data.EventRepository
import com.ralrazo.data.isStorageFull
import com.ralrazo.helper.Uuid
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.ui.new_event.NewEventFormState
import com.ralrazo.ui.screens.event_group.EventGroupWizardState
import kotlin.time.Clock

/**
 * Decides what gets kept and in which row.
 *
 * [begin] starts a session and picks a working id; the screens report whenever their state changes;
 * and a session ends in one of three ways. *Finished* removes the working row, *discarded* removes it
 * too, and *left* keeps it as last written.
 *
 * A write that fails because storage is full is reported through [onStorageFull]; any other failure
 * is rethrown.
 */
class DraftKeeper(
  private val book: DraftBook,
  private val repository: EventRepository,
  private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
  private val onStorageFull: (action: String, cause: Throwable) -> Unit = { _, cause -> throw cause },
) {
  // Keeps the arguments with the form so ownDraftParent can replay the same save.
  private class LastEventForm(
    val form: NewEventFormState,
    val editingEventId: String?,
    val opened: EventFormSnapshot?,
  )

  /** The session's working row, or null outside a session. */
  var activeId: String? = null
    private set

  /** The parent the work being made would land under, once known. */
  var draftParentId: String? = null
    private set

  /** The last form reported, kept so it can be re-written once its parent becomes known. */
  private var lastEventForm: LastEventForm? = null

  /**
   * Opens a session and points the open-draft record at what was opened.
   *
   * A resume reuses the resumed draft's id; otherwise a new id is generated.
   */
  fun begin(resumed: StoredDraft? = null) {
    Logger.debug(LogTags.EVENT_REPOSITORY, "Drafts: begin ${resumed?.id ?: "new"}")
    // A resumed draft keeps its id, so every write replaces that row instead of adding a second
    // one.
    activeId = resumed?.id ?: Uuid.generate()
    draftParentId = null
    lastEventForm = null
    // A new session records no open draft until its first write sets one.
    bestEffort("record the open draft") { repository.openDraftId = resumed?.id }
  }

  /**
   * Records the parent the event being made belongs to, and re-writes the last reported form at once
   * so the row carries it.
   */
  fun ownDraftParent(parentId: String) {
    draftParentId = parentId
    // Passing entered = true forces the write: a known parent alone is worth keeping, even when
    // nothing was typed.
    lastEventForm?.let { saveEventForm(it.form, entered = true, it.editingEventId, it.opened) }
  }

  /**
   * Reads the event form into the working row, stamping the current time.
   *
   * Nothing is written when nothing was entered, no parent is known and no row exists yet.
   */
  fun saveEventForm(form: NewEventFormState, entered: Boolean, editingEventId: String?, opened: EventFormSnapshot? = null) {
    val id = activeId ?: return
    // Kept before the skip check, so a skipped form can still be written once its parent arrives.
    lastEventForm = LastEventForm(form, editingEventId, opened)
    // Once the row exists, every report rewrites it, even when the form has been emptied.
    if (!entered && draftParentId == null && book.find(id) == null) return
    val editing = editingEventId != null
    write(
      StoredDraft(
        id = id,
        kind = eventDraftKind(form, editing).name,
        eventId = editingEventId,
        title = form.title.trim(),
        summary = eventDraftSummary(form, editing),
        colourHex = if (form.hasEventColour) form.eventColour.hex else null,
        payload = DraftCodec.encode(
          EventJourney(
            form = form.toSnapshot(),
            editingEventId = editingEventId,
            opened = opened,
            draftParentId = if (editing) null else draftParentId,
          ),
        ),
        updatedAtEpochMillis = now(),
      ),
    )
  }

  /** Reads the wizard's state into the working row, stamping the current time. */
  fun saveGroup(wizard: EventGroupWizardState) {
    val id = activeId ?: return
    val entered = wizard.groupName.isNotBlank() || wizard.namedSeeds.isNotEmpty()
    // As with the event form, a row that already exists is always rewritten.
    if (!entered && book.find(id) == null) return
    write(
      StoredDraft(
        id = id,
        kind = DraftKind.NewGroup.name,
        eventId = null,
        title = wizard.groupName.trim().ifBlank { wizard.resolvedGroupTitle() },
        summary = "Step ${wizard.step} of 4",
        colourHex = wizard.namedSeeds.firstOrNull()?.colour?.lightColour?.hex,
        payload = DraftCodec.encode(GroupJourney(wizard.snapshot())),
        updatedAtEpochMillis = now(),
      ),
    )
  }

  /** The work was completed: the working row is removed. */
  fun finished() = discard()

  /** Removes the working row and ends the session. */
  fun discard() {
    activeId?.let { id -> bestEffort("remove a draft") { book.remove(id) } }
    end()
  }

  /** Ends the session; the row keeps whatever was last written. */
  fun leave() = end()

  private fun write(draft: StoredDraft) = bestEffort("save a draft") {
    book.save(draft)
    // Each write re-marks its row as the open draft.
    repository.openDraftId = draft.id
  }

  private fun end() {
    Logger.debug(LogTags.EVENT_REPOSITORY, "Drafts: end $activeId")
    activeId = null
    draftParentId = null
    lastEventForm = null
    bestEffort("forget the open draft") { repository.openDraftId = null }
  }

  // Catching Throwable routes every failure through the storage-full check below.
  private fun bestEffort(action: String, write: () -> Unit) {
    try {
      write()
    } catch (error: Throwable) {
      // Only a full disk is reported; every other failure propagates.
      if (!error.isStorageFull()) throw error
      // The default handler rethrows, so without a supplied handler a full disk propagates as
      // well.
      onStorageFull(action, error)
    }
  }
}
