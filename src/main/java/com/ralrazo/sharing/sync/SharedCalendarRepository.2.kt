package com.ralrazo.sharing.sync

import com.ralrazo.data.CoreRuleOccurrenceExpander
import com.ralrazo.data.EventRepository
import com.ralrazo.models.AudienceOutcome
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventSeries
import com.ralrazo.notes.NoteSync
import com.ralrazo.notes.NotesWatch
import com.ralrazo.notes.PeopleAudience
import com.ralrazo.sharing.SharingLog
import com.example.cal.CategoryDateProvider
import kotlinx.datetime.LocalDate

/**
 * Wraps [local] and adds partner sharing. The engine and partner lambdas are read on every call,
 * so pairing can change at runtime without rebuilding this repository. By default [partnersOf] is
 * just the single partner, or empty while unpaired.
 */
class SharedCalendarRepository(
    private val local: EventRepository,
    private val engineOf: () -> SyncEngine?,
    private val partnerOf: () -> EventOwner?,
    private val isHidden: (EventSeries) -> Boolean = {
        it.deletedAt != null || it.calendar == Calendar.REMINDERS || it.calendar == Calendar.TASKS
    },
    private val onMirrored: () -> Unit = {},
    private val categoryDates: () -> CategoryDateProvider = { CoreRuleOccurrenceExpander.categoryDateProvider },
    private val selfMemberIdOf: () -> String? = { null },
    private val ownDevicesOnly: Boolean = false,
    private val newEventDefaults: (EventSeries) -> EventSeries = { it },
    private val notes: NoteSync? = null,
    private val partnersOf: () -> List<EventOwner> = { listOfNotNull(partnerOf()) },
) : EventRepository {

    constructor(
        local: EventRepository,
        engineOf: () -> SyncEngine?,
        partner: EventOwner,
        isHidden: (EventSeries) -> Boolean = {
            it.deletedAt != null || it.calendar == Calendar.REMINDERS || it.calendar == Calendar.TASKS
        },
        onMirrored: () -> Unit = {},
    ) : this(local, engineOf, { partner }, isHidden, onMirrored)

    constructor(
        local: EventRepository,
        sync: SyncEngine,
        partner: EventOwner,
        isHidden: (EventSeries) -> Boolean = {
            it.deletedAt != null || it.calendar == Calendar.REMINDERS || it.calendar == Calendar.TASKS
        },
    ) : this(local, { sync }, { partner }, isHidden)

    /** seriesId → content version already applied by the ingest. */
    private val appliedVersions = mutableMapOf<String, String>()

    private var grantsSealedFor: Set<String>? = null

    /** Is a partner wired? */
    private val paired: Boolean get() = partnerOf() != null

    override suspend fun getEvents(
        startDate: LocalDate, endDate: LocalDate
    ): Map<LocalDate, List<EventInstance>> = local.getEvents(startDate, endDate).mapValues { (_, events) ->
        events.map { withOwner(it) }
    }

    /**
     * Marks an instance of a PARTNER-owned event with the partner as its owner and carries the
     * event's busy flag over. Other instances, and all of them while unpaired, stay as they are.
     */
    private fun withOwner(instance: EventInstance): EventInstance {
        val partner = partnerOf() ?: return instance
        val ownerId = instance.event.ownerId ?: return instance // no owner: a local event
        if (ownerId != partner.memberId) return instance // someone else's: untagged, not the partner's
        return instance.copy(
            owner = partner,
            publishAsBusy = instance.event.publishAsBusy,
        )
    }

    /**
     * Ingests the partner's events from the sync state into the local repository, then applies
     * any incoming notes. Returns an empty summary while unpaired or before the engine exists.
     */
    fun ingestPartnerEvents(): IngestSummary {
        val partner = partnerOf() ?: return IngestSummary(0, 0, 0)
        // A missing partner returns silently, but a missing engine is logged because pairing
        // exists without it.
        val sync = engineOf() ?: run {
            SharingLog.w("Ingest skipped: engine not ready yet", "in")
            return IngestSummary(0, 0, 0)
        }
        // A co-device passes no own series ids.
        val ownIds = if (partner.isCoDevice) emptySet() else localSeriesIds()
        // Wired partners by member id; empty for a co-device.
        val members = if (partner.isCoDevice) emptyMap() else partnersOf().associateBy { it.memberId }
        // The same [appliedVersions] map is passed on every ingest, so it lasts as long as this
        // repository.
        val summary = PartnerEventIngest.ingest(
            sync.state,
            partner,
            local,
            ownIds,
            appliedVersions,
            newEventDefaults,
            { seriesId -> authorOf(sync.state, seriesId, members) },
            members.keys,
        )
        // Watchers hear only about real changes, so an ingest that changes nothing stays silent.
        if (!summary.isNoOp) PartnerEventsWatch.changed()
        // Notes are applied after the event ingest even when it changed nothing. A notes failure
        // never alters the returned summary.
        applyIncomingNotes(sync)
        return summary
    }

    /**
     * The author of the record for [seriesId]: `null` when there is no author or it is this user,
     * the matching roster entry, or — with more than one member wired — a "Former Member" owner
     * for an author no longer on the roster.
     */
    private fun authorOf(
        inbox: SyncState,
        seriesId: String,
        members: Map<String, EventOwner>,
    ): EventOwner? {
        val author = inbox.record(seriesId)?.author ?: return null
        // With at most one member wired, an author missing from the roster yields null. With two
        // or more it yields a "Former Member" owner, e.g. author "m9" absent from {m1, m2} gives
        // EventOwner("m9", "Former Member").
        if (author == selfMemberIdOf()) return null
        return members[author]
            ?: if (members.size <= 1) null else EventOwner(author, "Former Member")
    }

    /**
     * May [series] reach this partner's NOTES? True for a co-device, for a partner-owned series
     * that is not published as busy, and for an unowned series whose audience outcome is
     * visible and that is not hidden from the partner.
     */
    fun reachesForNotes(series: EventSeries): Boolean {
        val partner = partnerOf() ?: return false
        if (partner.isCoDevice) return true
        // A partner-owned series published as busy keeps its notes from the partner.
        if (series.ownerId == partner.memberId) return !series.publishAsBusy
        if (series.ownerId != null) return false // someone else's event is never this partner's
        val outcome = outcomeFor(partner, series)
        return outcome == AudienceOutcome.Visible && !hiddenFrom(partner, series, outcome)
    }

    override fun notesSharedWith(eventId: String): List<String> {
        // In own-devices-only mode the partner is never consulted.
        if (ownDevicesOnly) return local.notesSharedWith(eventId)
        // A co-device never produces a label.
        val partner = partnerOf()?.takeUnless { it.isCoDevice } ?: return emptyList()
        // Looks the event up by scanning every raw event on each call.
        val series = local.getAllRawEvents().firstOrNull { it.id == eventId } ?: return emptyList()
        return if (reachesForNotes(series)) listOf(partner.displayName) else emptyList()
    }

    override fun canEditNote(eventId: String, path: String): Boolean {
        if (ownDevicesOnly) return local.canEditNote(eventId, path)
        // With no self id, or no such event, nothing restricts editing.
        val self = selfMemberIdOf() ?: return true
        val series = local.getAllRawEvents().firstOrNull { it.id == eventId } ?: return true
        // Without a synced record for this note there is nothing to restrict.
        val record = engineOf()?.state?.record(NoteMapping.recordId(NoteAddress(eventId, path))) ?: return true
        // An unowned series is checked as if this user owned it, so local events are judged by
        // this user's own rights.
        val editable = series.copy(ownerId = series.ownerId ?: self)
        val author = NoteMapping.rebuild(record)?.author
        return PeopleAudience.mayEdit(editable, self, author)
    }

    /**
     * Applies the notes that arrived through [sync]. A failure is logged and does not affect
     * the event ingest.
     */
    private fun applyIncomingNotes(sync: SyncEngine) {
        val notes = notes ?: return
        runCatching { notes.applyIncoming(sync) }
            .onSuccess { result -> if (result.changedFiles) NotesWatch.filesChanged() }
            .onFailure { SharingLog.e("Notes: could not apply what arrived", it) }
    }

}
