package com.ralrazo.sharing.sync

import androidx.compose.runtime.internal.StabilityInferred
import com.ralrazo.data.EventRepository
import com.ralrazo.drafts.StoredDraft
import com.ralrazo.models.AudienceOutcome
import com.ralrazo.models.EventAudienceResolver
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventLink
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventResponse
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.EventTasks
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.PhoneNumber
import com.ralrazo.models.SharingMember
import com.ralrazo.models.units.Month
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import com.ralrazo.ui.colours.ThemeColourTransformer
import kotlinx.datetime.LocalDate

// Event repository that forwards to local storage, with helpers for shared-calendar sync.
@StabilityInferred(parameters = 0)
class SharedCalendarRepository(
    private val local: EventRepository,
    private val engineOf: () -> SyncEngine?,
) : EventRepository {

    /** Why [seriesId] is not yet sealed to every reader in [delivery]'s audience; empty when it
     *  is, or when the delivery has no audience. */
    private fun unsealedFor(sync: SyncEngine, seriesId: String, delivery: Delivery): List<String> {
        // With no audience there is no one to seal to, so nothing is reported.
        val readers = delivery.audience ?: return emptyList()
        val unsealed = sync.unsealedReaders(seriesId, readers)
        if (unsealed.isEmpty()) return emptyList()
        // Only the count of unsealed readers goes into the reason, never their ids.
        return listOf("not sealed to ${unsealed.size} member(s) let in since")
    }

    /** The grant records this device had sealed for at the last scan. */
    private var grantsSealedFor: Set<String>? = null

    /** Re-seals to members let in since the last scan by running a repair. Skipped when there is
     *  no engine or keyring, or while the grant state is unchanged. */
    fun sealForNewReaders(): RepairSummary? {
        val sync = engineOf() ?: return null
        if (sync.calendarKeyring == null) return null
        // Grants are keyed by this device's id, so a change to another device's grants does not
        // count here.
        val current = CalendarGrants.recordIdsBy(sync.state, sync.deviceId)
        // grantsSealedFor starts null, so the first call with a grant set runs a repair. Nothing
        // in this method updates it, so repeated calls skip only once it has been set to the
        // current grants.
        if (current == grantsSealedFor) return null
        return repair()
    }

    /** What [expected] would change on [seriesId], for evidence: one line per field that
     *  actually differs. Fields last written by another device are not listed. */
    private fun staleFields(
        sync: SyncEngine,
        seriesId: String,
        expected: Map<SharedField, SharedValue>,
    ): List<String> {
        // A series missing from the lanes gives one evidence line instead of a per-field list.
        val record = sync.state.record(seriesId)
            ?: return listOf("record absent from lanes")
        return expected.mapNotNull { (field, value) ->
            if (record[field] == value) return@mapNotNull null
            // Fields whose last writer is another device are dropped, so the evidence lists only
            // differences this device would be overwriting as the last writer itself.
            if (!ownsField(sync, record, field)) return@mapNotNull null
            "$field ${record[field]} -> $value"
        }
    }

    private fun outcomeFor(partner: EventOwner, series: EventSeries): AudienceOutcome = when {
        // A co-device always sees the series, whatever its audience or publishAsBusy says.
        partner.isCoDevice -> AudienceOutcome.Visible
        else -> EventAudienceResolver.outcomeFor(
            partner.memberId,
            EventAudienceResolver.effectiveForBase(series.audience),
            series.publishAsBusy,
        )
    }

    /** Does THIS device own [field] of the local [record], i.e. was it the last writer?
     *  Fields without a stamp or writer count as owned. */
    private fun ownsField(sync: SyncEngine, record: SharedRecord, field: SharedField): Boolean {
        // A field with no stamp, or a stamp without a device id, counts as owned by this device.
        val writer = record.stampOf(field)?.deviceId ?: return true
        return writer == sync.deviceId
    }

    /**
     * The default reads every raw event from local storage on each call that omits the list.
     */
    private fun topLevelSeries(all: List<EventSeries> = local.getAllRawEvents()): List<EventSeries> {
        // Every series nested as an inner event or variant in any other series is excluded, even
        // if it also appears at top level. A set keeps the membership checks below cheap.
        val nested = all.flatMapTo(mutableSetOf()) { s ->
            s.innerEvents.map { it.id } + s.variantEvents.map { it.id }
        }
        // Drafts and any series with an owner id are also left out.
        return all.filter { it.id !in nested && !it.draft && it.ownerId == null }
    }

    private fun merge(
        mine: Map<LocalDate, List<EventInstance>>,
        theirs: Map<LocalDate, List<EventInstance>>
    ): Map<LocalDate, List<EventInstance>> {
        // When theirs is empty, mine comes back as the same map, and its day lists are not
        // re-sorted.
        if (theirs.isEmpty()) return mine
        // Every date from either side is kept. For example, mine {d1: [a]} and theirs {d1: [b],
        // d2: [c]} give {d1: [a, b] sorted, d2: [c]}.
        val all = mine.keys + theirs.keys
        // sortedWith is stable, so instances that tie on both keys keep mine before theirs.
        return all.associateWith { d ->
            ((mine[d] ?: emptyList()) + (theirs[d] ?: emptyList()))
                .sortedWith(compareBy({ sortKeyFirst(it) }, { sortKeySecond(it) }))
        }
    }

    // ---- delegated ----
    override fun getTags() = local.getTags()
    override fun yourTags() = local.yourTags()
    override fun partnerTagIds() = local.partnerTagIds()
    override fun upsertPartnerTag(tag: EventTag, owner: EventOwner) = local.upsertPartnerTag(tag, owner)
    override suspend fun adoptSelfMemberId(memberId: String) = local.adoptSelfMemberId(memberId)
    override suspend fun getSharingMembers() = local.getSharingMembers()
    override suspend fun upsertSharingMember(member: SharingMember) = local.upsertSharingMember(member)
    override suspend fun removeSharingMember(memberId: String) = local.removeSharingMember(memberId)
    override fun completedOccurrences() = local.completedOccurrences()
    override fun applySyncedCompletion(occurrence: OccurrenceKey, completed: Boolean, completedAtEpochMillis: Long?) =
        local.applySyncedCompletion(occurrence, completed, completedAtEpochMillis)
    override fun eventResponses() = local.eventResponses()
    override fun setEventResponse(eventId: String, memberId: String, response: EventResponse?) =
        local.setEventResponse(eventId, memberId, response)
    override fun rotaCodes() = local.rotaCodes()
    override fun setRotaCode(eventId: String, code: String) = local.setRotaCode(eventId, code)
    override fun drafts() = local.drafts()
    override fun saveDraft(draft: StoredDraft) = local.saveDraft(draft)
    override fun deleteDraft(id: String) = local.deleteDraft(id)
    override fun getOpenDraftId() = local.getOpenDraftId()
    override fun setOpenDraftId(id: String?) = local.setOpenDraftId(id)
    override suspend fun getEvents(month: Month) = local.getEvents(month)
    override fun getAllRawEvents() = local.getAllRawEvents()
    override fun findRawEvents(ids: Set<String>) = local.findRawEvents(ids)
    override fun replaceLinks(eventId: String, links: List<EventLink>, recordHistory: Boolean) =
        local.replaceLinks(eventId, links, recordHistory)
    override fun replacePhoneNumbers(eventId: String, numbers: List<PhoneNumber>) =
        local.replacePhoneNumbers(eventId, numbers)
    override suspend fun replaceTasks(eventId: String, tasks: EventTasks) = local.replaceTasks(eventId, tasks)
    override suspend fun ticksOn(occurrence: OccurrenceKey) = local.ticksOn(occurrence)
    override suspend fun allTaskTicks() = local.allTaskTicks()
    override suspend fun setTaskTicked(taskId: String, occurrence: OccurrenceKey, ticked: Boolean) =
        local.setTaskTicked(taskId, occurrence, ticked)
    override fun getEventColoursForTag(tagId: String, theme: ThemeColourTransformer.Theme) =
        local.getEventColoursForTag(tagId, theme)
    override fun getEventColoursForTag(tag: EventTag?, theme: ThemeColourTransformer.Theme) =
        local.getEventColoursForTag(tag, theme)
    override fun tagHasFutureEvents(tagId: String) = local.tagHasFutureEvents(tagId)
    override fun recordedDeletions() = local.recordedDeletions()
    override fun recordedEdits() = local.recordedEdits()
    override fun recordEdit(seriesId: String) = local.recordEdit(seriesId)
    override fun forgetEdit(seriesId: String) = local.forgetEdit(seriesId)
    override fun forgetAllEdits() = local.forgetAllEdits()
    override fun forgetDeletion(seriesId: String) = local.forgetDeletion(seriesId)
    override fun promoteVariantsToStandalone(baseEventId: String) =
        local.promoteVariantsToStandalone(baseEventId)
    override fun reparentVariant(variantId: String, fromBaseId: String, toBaseId: String) =
        local.reparentVariant(variantId, fromBaseId, toBaseId)
    override fun promoteVariantToStandalone(variantId: String, baseEventId: String) =
        local.promoteVariantToStandalone(variantId, baseEventId)
    override fun fillImportedDescription(event: EventSeries, description: String?) =
        local.fillImportedDescription(event, description)
    override fun insertInnerEventLink(outerEventId: String, innerEventId: String) =
        local.insertInnerEventLink(outerEventId, innerEventId)
    override fun insertInnerEventTiming(innerEventId: String, anchor: String, offsetMinutes: Int) =
        local.insertInnerEventTiming(innerEventId, anchor, offsetMinutes)
    override fun saveVariantExclusions(innerEventId: String, excludedVariantIds: Set<String>) =
        local.saveVariantExclusions(innerEventId, excludedVariantIds)
    override fun expandRuleForPreview(
        dslRule: String, startDate: LocalDate, endDate: LocalDate?,
        windowEnd: LocalDate, of: EventSeries?,
    ) = local.expandRuleForPreview(dslRule, startDate, endDate, windowEnd, of)
    override fun ruleToNL(dslRule: String, startDate: LocalDate) = local.ruleToNL(dslRule, startDate)
    override fun parseNlRule(nl: String) = local.parseNlRule(nl)
}
