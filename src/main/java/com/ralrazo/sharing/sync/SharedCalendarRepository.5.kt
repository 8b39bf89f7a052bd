package com.ralrazo.sharing.sync

import androidx.compose.runtime.internal.StabilityInferred
import com.ralrazo.data.EventRepository
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventResponse
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.sharing.sync.models.SharedAlert
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.example.cal.CategoryDateProvider
import com.example.cal.rules.CategoryRule
import kotlin.time.Clock

@StabilityInferred(parameters = 0)
class SharedCalendarRepository(
    private val local: EventRepository,
    private val engineOf: () -> SyncEngine?,
    private val partnerOf: () -> EventOwner?,
    private val onMirrored: () -> Unit = {},
    private val categoryDates: () -> CategoryDateProvider = { CategoryDateProvider.Empty },
    private val selfMemberIdOf: () -> String? = { null },
    // When true, responses and the self member id are handled by the local repository alone.
    private val ownDevicesOnly: Boolean = false,
) : EventRepository by local {

    /** Resolves the top of an inner/variant child's tree; a series saved on its own is its own top. */
    private fun treeOf(saved: EventSeries, all: List<EventSeries>): EventSeries {
        var current = saved
        repeat(all.size) {
            val parent = all.firstOrNull { top ->
                top.id != current.id &&
                    (top.variantEvents + top.innerEvents).any { it.id == current.id }
            } ?: return current
            current = parent
        }
        return current
    }

    /**
     * Flattens one saved series into mirror records. A co-device partner also gets feed dates,
     * alerts, the relation and the [CoDeviceFields]; a person partner only gets the relation.
     */
    private fun recordsFor(partner: EventOwner, series: EventSeries): List<FlatRecord> {
        val flat = EventSeriesMapping.flatten(series)
        val byId = (listOf(series) + series.innerEvents + series.variantEvents).associateBy { it.id }
        // A person partner only sees the relation of group nodes; other nodes carry no relation.
        if (!partner.isCoDevice) {
            return flat.map { record ->
                val relation = relationForAPerson(byId[record.seriesId])
                FlatRecord(record.seriesId, record.fields + (SharedField.EVENT_RELATION to relation))
            }
        }
        return flat.map { record ->
            val fields = buildMap<SharedField, SharedValue> {
                feedDatesOf(record)?.let { put(SharedField.FEED_DATES, it) }
                byId[record.seriesId]?.let { node ->
                    put(SharedField.ALERTS, SharedValue.Alerts(node.alerts.map(SharedAlert::of)))
                    put(SharedField.EVENT_RELATION, SharedValue.Text(node.relation.name))
                    putAll(CoDeviceFields.of(node))
                }
            }
            FlatRecord(record.seriesId, record.fields + fields)
        }
    }

    /**
     * The relation a node carries into a person pair, or `null` to leave it unstated. Only
     * `GroupBase` and `SingleInstanceVariant` are stamped.
     */
    private fun relationForAPerson(node: EventSeries?): SharedValue? =
        node?.relation
            ?.takeIf { it == EventRelation.GroupBase || it == EventRelation.SingleInstanceVariant }
            ?.let { SharedValue.Text(it.name) }

    /**
     * The dates a feed title stands for, recovered from the rule text the flattener wrote, or
     * `null` when the rule is not a `category/member` reference with a non-empty member, or the
     * provider holds no dates for the category.
     */
    private fun feedDatesOf(record: FlatRecord): SharedValue.Dates? {
        val rule = (record.fields[SharedField.DSL_RULE] as? SharedValue.Text)?.value ?: return null
        val match = CategoryRule.REGEX.matchEntire(rule.trim()) ?: return null
        val categoryName = match.groupValues[1]
        val memberName = match.groupValues[2]
        if (memberName.isEmpty()) return null
        val provider = categoryDates()
        if (provider.getDatesForCategory(categoryName).isEmpty()) return null
        return SharedValue.Dates(provider.getDatesForMember(categoryName, memberName))
    }

    /**
     * Records completion locally; for a co-device partner it also writes or deletes the
     * completion record and republishes the stored series.
     */
    override suspend fun setOccurrenceCompleted(occurrence: OccurrenceKey, completed: Boolean) {
        local.setOccurrenceCompleted(occurrence, completed)
        // Co-device partners only.
        if (partnerOf()?.isCoDevice != true) return
        val engine = engineOf() ?: return
        val seriesId = occurrence.eventId

        // One record per occurrence.
        val key = CompletionMapping.recordId(seriesId, occurrence.at)
        val now = Clock.System.now().toEpochMilliseconds()
        if (completed) {
            engine.edit(key, CompletionMapping.fields(seriesId, occurrence.at, now))
        } else {
            engine.delete(key)
        }

        local.allRawEvents.firstOrNull { it.id == seriesId }?.let { publish(it) }
        onMirrored()
    }

    /** Under a sync pair the self is the sync member; otherwise the local repository decides. */
    override fun selfMemberId(): String? =
        if (ownDevicesOnly) local.selfMemberId() else selfMemberIdOf()

    override fun declineEvent(eventId: String) {
        if (ownDevicesOnly) {
            local.declineEvent(eventId)
            return
        }
        val self = selfMemberIdOf() ?: return
        local.setEventResponse(eventId, self, EventResponse.DECLINED)
        val engine = engineOf() ?: return
        engine.edit(DeclineMapping.recordId(eventId, self), DeclineMapping.fields(eventId))
        onMirrored()
    }

    override fun withdrawDecline(eventId: String) {
        if (ownDevicesOnly) {
            local.withdrawDecline(eventId)
            return
        }
        val self = selfMemberIdOf() ?: return
        local.setEventResponse(eventId, self, null)
        withdraw(eventId, self)
    }

    /** Hide must not mask a decline. */
    override fun hideEvent(eventId: String) {
        if (ownDevicesOnly) {
            local.hideEvent(eventId)
            return
        }
        val self = selfMemberIdOf() ?: return
        if (local.eventResponses()[eventId to self] == EventResponse.DECLINED) return
        local.setEventResponse(eventId, self, EventResponse.HIDDEN)
    }

    override fun unhideEvent(eventId: String) {
        if (ownDevicesOnly) {
            local.unhideEvent(eventId)
            return
        }
        val self = selfMemberIdOf() ?: return
        if (local.eventResponses()[eventId to self] != EventResponse.HIDDEN) return
        local.setEventResponse(eventId, self, null)
    }

    override fun resendEventTo(eventId: String, memberId: String) {
        if (ownDevicesOnly) {
            local.resendEventTo(eventId, memberId)
            return
        }
        if (local.eventResponses()[eventId to memberId] != EventResponse.DECLINED) return
        local.setEventResponse(eventId, memberId, null)
        withdraw(eventId, memberId)
    }

    private fun withdraw(eventId: String, memberId: String) {
        val engine = engineOf() ?: return
        engine.delete(DeclineMapping.recordId(eventId, memberId))
        onMirrored()
    }

    override fun addTag(name: String, colour: Colour, currentTheme: ThemeColourTransformer.Theme): EventTag =
        local.addTag(name, colour, currentTheme).also(::publishTag)

    override fun updateTag(tag: EventTag) {
        local.updateTag(tag)
        // Publish the stored tag, falling back to the given one.
        val considered = local.tags.firstOrNull { it.id == tag.id } ?: tag
        publishTag(considered)
    }

    override fun upsertTag(tag: EventTag) {
        local.upsertTag(tag)
        publishTag(tag)
    }

    override fun deleteTag(id: String) {
        local.deleteTag(id)
        if (partnerOf()?.isCoDevice != true) return
        engineOf()?.let { it.delete(TagMapping.recordId(id)); onMirrored() }
    }
}
