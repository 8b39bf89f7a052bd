package com.ralrazo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.data.EventRepository
import com.ralrazo.data.StorageFullGuard
import com.ralrazo.data.isStorageFull
import com.ralrazo.drafts.DraftBook
import com.ralrazo.drafts.DraftCodec
import com.ralrazo.drafts.DraftKeeper
import com.ralrazo.drafts.EventJourney
import com.ralrazo.drafts.GroupJourney
import com.ralrazo.drafts.RestoredForm
import com.ralrazo.drafts.StoredDraft
import com.ralrazo.drafts.draftParentId
import com.ralrazo.drafts.toFormState
import com.ralrazo.drafts.withoutDraftParent
import com.ralrazo.ics.IcsFileImportResult
import com.ralrazo.ics.parseIcsFileImport
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.time
import com.ralrazo.sharing.eventlink.InviteCalendar
import com.ralrazo.sharing.eventlink.ReceivedEvent
import com.ralrazo.ui.new_event.NewEventTags
import com.ralrazo.ui.screens.event_group.EventGroupWizardState
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CalendarState(
    private val repository: EventRepository,
    private val scope: CoroutineScope,
) {
    private companion object {
        // How much of an invite's key goes into log lines.
        private const val INVITE_KEY_PREFIX_LENGTH = 8
    }

    /** Saves go through here, so a full phone surfaces as [storageFull]. */
    private val storageGuard = StorageFullGuard { action, error ->
        reportStorageFull(action, error)
    }

    /**
     * Whether the last [savingForm] call was turned away by [storageGuard].
     * Read once and cleared by [finishDraftedForm].
     */
    private var formSaveRefused = false

    fun cancelEventGroupWizard() {
        draftKeeper.discard()
        eventGroupWizard = null
        setCurrentTab(returnTab)
    }

    /** Closes the group wizard, leaving its draft rather than discarding it. */
    fun leaveEventGroupWizard() {
        draftKeeper.leave()
        eventGroupWizard = null
        setCurrentTab(returnTab)
    }

    /**
     * Unlike cancel and leave, finishing does not switch back to returnTab.
     */
    fun finishEventGroupWizard() {
        draftKeeper.finished()
        eventGroupWizard = null
    }

    /** True once a save has met a full phone. */
    var storageFull by mutableStateOf(false)

    /** A save through the guard: true when it landed. */
    internal fun stored(action: String, write: () -> Unit): Boolean =
        storageGuard.stored(action, write)

    /** [stored], leaving [formSaveRefused] to say whether it was turned away. */
    internal fun savingForm(action: String, save: () -> Unit): Boolean {
        val saved = stored(action, save)
        // The refusal is kept for finishDraftedForm, which must not mark a draft finished when its
        // save never landed.
        formSaveRefused = !saved
        return saved
    }

    /** What to do after a failure on a background scope: a full phone
     *  sets [storageFull], anything else is logged. */
    private fun reportBackgroundFailure(error: Throwable) {
        // A full phone sets storageFull so the user can be told. Other failures are only logged.
        if (error.isStorageFull()) {
            reportStorageFull("save a change", error)
        } else {
            Logger.error(LogTags.CALENDAR_STATE, "Background work failed: $error")
        }
    }

    private fun reportStorageFull(action: String, error: Throwable) {
        Logger.error(
            LogTags.CALENDAR_STATE,
            "Could not $action: the phone's storage is full",
            error = error,
        )
        storageFull = true
    }

    // Drafts of the forms: the book reads and writes the stored drafts,
    // the keeper tracks the one currently open.
    val draftBook = DraftBook(
        zone = ZoneId.systemDefault(),
        read = { repository.formDrafts },
        write = { drafts -> stored("save a drafted form") { repository.setFormDrafts(drafts) } },
    )

    val draftKeeper = DraftKeeper(
        zone = ZoneId.systemDefault(),
        readEvents = { repository.events },
        holdForm = { draftBook.keep(it) },
        restoreForm = { draftBook.restore(it) },
        setAside = { id, before ->
            if (eventGroupWizard != null) eventGroupWizard = null
            clearPendingChild()
            if (id != null) repository.openDraft(id, before)
        },
        settleParent = { parentId, keptId ->
            if (keptId != null) {
                // A kept draft needs its parent rewritten through the guard, so a full phone is
                // reported rather than thrown.
                stored("keep a draft's parent") {
                    writeEvents { events -> draftKeeper.keptParentEvents(events) }
                }
            } else if (parentId != null && !draftBook.ownsDraftParent(parentId)) {
                val parent = findRawEvent(parentId)
                if (parent != null && parent.draft) deleteEvent(parent.startDate, parent.id)
            }
            pendingDraftParent = null
        },
        endSitting = { setCurrentTab(returnTab) },
        reportFailure = { reportBackgroundFailure(it) },
    )

    /** The form being restored from a draft, if any. */
    var restoringForm by mutableStateOf<RestoredForm?>(null)
        private set

    /** Whether the form was reopened from a draft left open when the app last closed. */
    var reopenedAfterClose by mutableStateOf(false)

    /**
     * Opens the event form or the group wizard from a stored draft. A draft
     * whose payload cannot be read, or whose edited event is gone, is
     * removed and false is returned.
     */
    fun resumeDraft(draft: StoredDraft): Boolean {
        val journey = DraftCodec.decode(draft.payload)
        val tagsById = tags.associateBy { it.id }
        // decode gives null for an unreadable payload, which the last branch handles.
        val resolved = when (val snapshot = journey) {
            is EventJourney -> {
                // An edited event that no longer exists takes the draft with it.
                val editing = snapshot.editingEventId?.let { id ->
                    findRawEvent(id) ?: run {
                        // The edited event is looked up before any form state is touched, so
                        // returning false here leaves the current form as it was.
                        draftBook.remove(draft.id)
                        return false
                    }
                }
                val form = snapshot.form

                // Clear everything left over from an earlier form before the draft's values go in,
                // so nothing from it leaks into the restored one.
                clearPendingChild()
                showTagPickerForNewEvent = false
                newEventAnchor = null
                editingEvent = editing
                newEventStartDate = form.startDate
                newEventTags = NewEventTags.none
                newEventPrefill = null
                // A kind name that matches no entry falls back to Event instead of failing the
                // restore.
                newCalendarItemKind = CalendarItemKind
                    .entries.firstOrNull { it.name == form.kind }
                    ?: CalendarItemKind.Event

                // restoringForm is set before the keeper begins, so the form opens with the
                // draft's values and not a blank state.
                restoringForm = RestoredForm(form.toFormState(), snapshot.opened)
                draftKeeper.begin(draft)
                // Only a new event keeps a link to its draft parent.
                relinkDraftParent(snapshot.draftParentId.takeIf { editing == null })
                setCurrentTab(Tab.NewEvent)
                true
            }

            is GroupJourney -> {
                // Tag ids that no longer match a known tag are dropped, not kept as missing
                // entries.
                val tags = NewEventTags.of(
                    snapshot.wizard.defaultTagIds.mapNotNull { tagsById[it] }
                )

                val wizard = EventGroupWizardState(tags)
                wizard.restore(snapshot.wizard) { tagId -> tagsById[tagId] }

                showTagPickerForNewEvent = false
                eventGroupWizard = wizard
                draftKeeper.begin(draft)
                setCurrentTab(Tab.NewEventGroup)
                true
            }

            // A payload that cannot be read is removed from the list.
            null -> {
                draftBook.remove(draft.id)
                false
            }
        }
        return resolved
    }

    /** Takes back the draft parent event, if it still stands as a draft. */
    private fun relinkDraftParent(parentId: String?) {
        // A parent that is missing or no longer a draft is ignored, and nothing is claimed.
        val parent = parentId?.let(::findRawEvent)?.takeIf { it.draft } ?: return
        pendingDraftParent = parent
        draftKeeper.ownDraftParent(parent.id)
    }

    /**
     * Puts a removed draft back on the list, dropping its parent link when
     * that parent is no longer a draft event.
     */
    fun restoreRemovedDraft(draft: StoredDraft) {
        // A draft with no parent link counts as standing. A parent that is gone or saved for real
        // drops the link, so the draft never points at a non-draft event.
        val parentStands = draftParentId(draft)?.let { parentId ->
            findRawEvent(parentId)?.draft == true
        } ?: true

        draftBook.restore(if (parentStands) draft else draft.withoutDraftParent())
    }

    /**
     * Deletes the draft parent event of a removed draft, unless another
     * draft or the open form still holds it.
     */
    fun releaseRemovedDraft(draft: StoredDraft) {
        val parentId = draftParentId(draft) ?: return

        // The open form's pending parent counts as a holder too, not only the stored drafts.
        if (!draftBook.ownsDraftParent(parentId) &&
            pendingDraftParent?.id != parentId) {
            findRawEvent(parentId)
                ?.takeIf { it.draft }
                ?.let { deleteEvent(date = it.startDate, id = it.id) }
        }
    }

    /** Reopens the draft that was still open when the app last closed. */
    fun reopenDraftLeftOpen(): Boolean {
        val openId = repository.openDraftId

        Logger.debug(
            LogTags.EVENT_REPOSITORY,
            "Drafts: launch, open draft $openId",
        )

        // A missing id or draft gives false and leaves reopenedAfterClose unchanged. Otherwise the
        // flag takes the resume result.
        return openId
            ?.let(draftBook::find)
            ?.let {
                resumeDraft(draft = it)
                    .also { resumed -> reopenedAfterClose = resumed }
            } ?: false
    }

    /**
     * Marks the drafted form as finished, unless its last save was refused;
     * that refusal is read once and then cleared.
     */
    fun finishDraftedForm() {
        // A refused save leaves the draft in place, so the user's input stays recoverable. The
        // flag is cleared here so the next finish is not skipped too.
        if (formSaveRefused) {
            formSaveRefused = false
            return
        }

        draftKeeper.finished()
    }

    fun discardDraftedForm() {
        draftKeeper.discard()
    }

    private val unsavedDayVariantIds = mutableSetOf<String>()

    /**
     * Removes a draft, and with it the day variant its event points at when
     * that variant has no children and still matches its series.
     */
    fun removeDraft(id: String): StoredDraft? {
        // Null when no draft has this id. Nothing else is touched then.
        val draft = draftBook.remove(id) ?: return null

        // Only a childless single-instance variant is a removal candidate. A variant with children
        // must stay.
        draft.eventId?.let(::findRawEvent)?.let { event ->
            if (event.relation != EventRelation.SingleInstanceVariant
                || hasChildren(event)) {
                return@let
            }

            // Without its series there is nothing to compare against, so the variant is kept.
            val parent = event.parentId?.let(::findRawEvent) ?: return@let

            // Only a variant identical to its series is deleted. A variant with real changes
            // survives the draft's removal.
            if (saysWhatItsSeriesSays(event, parent)) {
                unsavedDayVariantIds.remove(event.id)
                deleteEvent(date = event.startDate, id = event.id)
            }
        }

        return draft
    }

    /** Whether [copy] matches [series] in title, time, duration, location,
     *  colour, tags, all-day and kind. */
    private fun saysWhatItsSeriesSays(copy: EventSeries, series: EventSeries): Boolean =
        copy.title == series.title
            && copy.time == series.time
            && copy.duration == series.duration
            && copy.location == series.location
            && copy.eventColour == series.eventColour
            && copy.tags.map(EventTag::id) == series.tags.map(EventTag::id)
            && copy.allDay == series.allDay
            && copy.kind == series.kind

    /** The parsed .ics file shown in the import preview. */
    var icsFileImport by mutableStateOf<IcsFileImportResult?>(null)
        private set

    /** Parses .ics text and opens its import preview. */
    fun startIcsFileImportPreview(icsText: String) {
        showIcsFileImportPreview(result = parseIcsFileImport(icsText = icsText))
    }

    /** Opens the import preview for an already parsed file. */
    fun showIcsFileImportPreview(result: IcsFileImportResult) {
        icsFileImport = result
        setCurrentTab(Tab.IcsImportPreview)
    }

    /** Closes the preview without writing anything. */
    fun cancelIcsFileImportPreview() {
        icsFileImport = null
        setCurrentTab(returnTab)
    }

    /** The fragment of the invite link being shown. */
    var receivedInvite by mutableStateOf<String?>(null)
        private set

    fun openReceivedInvite(fragment: String) {
        receivedInvite = fragment
        setCurrentTab(Tab.ReceivedInvite)
    }

    /** Closes the invite view. */
    fun closeReceivedInvite() {
        receivedInvite = null
        setCurrentTab(returnTab)
    }

    /**
     * Puts copies of a received invite's dates on the calendar in the
     * background; when there are none, only logs why.
     */
    fun putInviteOnCalendar(received: ReceivedEvent) {
        val copies =
            InviteCalendar.copiesOf(
                received = received,
            )

        // No copies means nothing is launched, and the reasons are logged instead.
        if (copies.isEmpty()) {
            Logger.warning(
                LogTags.EVENT_LINK,
                "Invite ${received.rid.take(INVITE_KEY_PREFIX_LENGTH)}: nothing " +
                        "to put on the calendar (answer ${received.answer}, " +
                        "${received.event.timing.dates.size} date(s), start " +
                        "${received.event.timing.startDate}, " +
                        "${received.answerDates.size} the other way)",
            )

            return
        }

        Logger.debug(
            LogTags.EVENT_LINK,
            "Invite ${received.rid.take(INVITE_KEY_PREFIX_LENGTH)}: " +
                    "${copies.size} copy(ies) going on the calendar",
        )

        // The copies are written off the main thread, on Dispatchers.Default.
        scope.launch(Dispatchers.Default) {
            putInviteOnCalendarCopies(
                received = received,
                state = this@CalendarState,
                copies = copies,
            )
        }
    }
}
