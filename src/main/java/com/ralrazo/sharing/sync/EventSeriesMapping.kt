/*
 * Converts event series to and from flat shared records, and turns a hidden record into a busy
 * slot another person sees. flatten writes one record per series and one per direct inner or
 * variant event, whose PARENT_ID carries a prefix naming the list plus the root's id. rebuildAll
 * rebuilds each visible base record of a SyncState on its own through rebuild, then hangs children
 * on their roots by that prefix. rebuild treats empty text as unset, fills defaults for absent or
 * unreadable values, and passes the result through CoDeviceFields.applied.
 * PartnerEvents.busySeries reuses rebuild, then blanks the title, slug, tags, location, links and
 * phone numbers and detaches the series from any parent.
 */
package com.ralrazo.sharing.sync

import com.ralrazo.data.location.Location
import com.ralrazo.data_classes.Duration
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventLink
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries
import com.ralrazo.models.LinkKind
import com.ralrazo.models.PhoneNumber
import com.ralrazo.models.RecurrenceAnchor
import com.ralrazo.models.emptyAlertSet
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import com.ralrazo.sharing.sync.models.namesOf
import com.ralrazo.sharing.sync.models.viewVisibilityOf
import com.ralrazo.ui.colours.ColourLightDark
import kotlinx.datetime.LocalDate
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * A series as shared records: one [FlatRecord] for the series and one for each of its inner and
 * variant events, which name their parent. Optional values that are unset travel as empty text,
 * so clearing one reaches the other side.
 */
object EventSeriesMapping {
    /**
     * Unknown keys are ignored, so stored anchors, colours and locations with extra fields still
     * decode; other decode failures are caught where this is used and become null.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Separates the parts of one link or phone number. */
    private const val UNIT = '\u001f'

    /**
     * A child's PARENT_ID is one of these prefixes followed by the root's series id, for example
     * "inner:s1" for an inner event of series s1.
     */
    private const val INNER = "inner:"
    private const val VARIANT = "variant:"

    /**
     * Children are sorted by id, so the same series always yields records in the same order. Only
     * direct children are written; an inner event's own children are not visited. Example: series
     * s1 with inner events b and a gives s1, then a and b, both with PARENT_ID "inner:s1".
     */
    fun flatten(series: EventSeries): List<FlatRecord> =
        listOf(FlatRecord(series.id, fieldsOf(series, parent = null))) +
            series.innerEvents.sortedBy { it.id }.map { FlatRecord(it.id, fieldsOf(it, INNER + series.id)) } +
            series.variantEvents.sortedBy { it.id }.map { FlatRecord(it.id, fieldsOf(it, VARIANT + series.id)) }

    /** Every series the visible event records of [state] hold, children under their roots. */
    fun rebuildAll(state: SyncState): List<EventSeries> {
        // Hidden records are left out, so no series is rebuilt from them here.
        val visible = state.baseRecords().filterNot { it.isHidden }
        // A record whose timing cannot be read is dropped, and any children naming it then find no
        // parent.
        val nodes = visible.mapNotNull { record -> rebuild(record)?.let { record to it } }
        // If two records rebuild to the same id, associate keeps the later one.
        val byId = nodes.associate { (_, series) -> series.id to series }
        val roots = mutableListOf<EventSeries>()
        // The series in roots and in byId are the same objects, so attaching a child changes its
        // root in place and the loop order does not matter.
        for ((record, series) in nodes) {
            // A child whose parent is not in byId is dropped. A PARENT_ID with neither prefix
            // matches no branch, so that record is neither a root nor attached.
            val parent = record.text(SharedField.PARENT_ID).orEmpty()
            when {
                parent.isEmpty() -> roots += series
                parent.startsWith(INNER) -> byId[parent.removePrefix(INNER)]?.addInnerEvent(series)
                parent.startsWith(VARIANT) -> byId[parent.removePrefix(VARIANT)]?.addVariantEvent(series)
            }
        }
        return roots
    }

    /** The one series [record] holds, without children; null when its timing cannot be read. */
    internal fun rebuild(record: SharedRecord): EventSeries? {
        // Empty text counts as unset, matching flatten, which sends unset optionals as "".
        fun text(field: SharedField) = record.text(field)?.takeIf { it.isNotEmpty() }
        fun flag(field: SharedField) = (record[field] as? SharedValue.Flag)?.value
        fun texts(field: SharedField) = (record[field] as? SharedValue.Texts)?.values
        // Null when the field is absent, empty, or not valid JSON for the serializer.
        fun <T> decoded(field: SharedField, serializer: KSerializer<T>): T? =
            text(field)?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }

        // Start anchor, end anchor and start date are required; without any one of them the record
        // yields no series.
        val startAnchor = decoded(SharedField.START_ANCHOR, DateTimeAnchor.serializer()) ?: return null
        val endAnchor = decoded(SharedField.END_ANCHOR, DateTimeAnchor.serializer()) ?: return null
        val startDate = text(SharedField.START_DATE)?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return null
        val parent = text(SharedField.PARENT_ID)
        // An explicit EVENT_RELATION name wins. Otherwise the relation follows PARENT_ID: none
        // gives Standalone, "inner:" gives InnerEvent, and any other parent gives Variant.
        val relation = text(SharedField.EVENT_RELATION)?.let { name -> EventRelation.entries.firstOrNull { it.name == name } }
            ?: when {
                parent == null -> EventRelation.Standalone
                parent.startsWith(INNER) -> EventRelation.InnerEvent
                else -> EventRelation.Variant
            }
        // Alerts that do not convert to event alerts are skipped rather than failing the record.
        val alerts = emptyAlertSet().apply {
            record.alerts(SharedField.ALERTS)?.mapNotNull { it.toEventAlert() }?.let(::addAll)
        }
        // A series with nothing set, for the values a hidden record does not carry.
        val unset = EventSeries(record.seriesId, "", startAnchor = startAnchor, endAnchor = endAnchor, startDate = startDate)
        // parentId drops the prefix: "variant:s1" becomes "s1". When DURATION_MINUTES is absent,
        // the duration falls back to Duration(1).
        val series = unset.copy(
            title = text(SharedField.TITLE).orEmpty(),
            slug = text(SharedField.SLUG).orEmpty(),
            endDate = text(SharedField.END_DATE)?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
            spanEndDate = text(SharedField.SPAN_END_DATE)?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
            dslRule = record.text(SharedField.DSL_RULE).orEmpty(),
            qualifier = text(SharedField.QUALIFIER),
            duration = (record[SharedField.DURATION_MINUTES] as? SharedValue.Number)?.value?.let { Duration.fromMinutes(it.toInt()) }
                ?: Duration(1),
            eventColour = decoded(SharedField.COLOUR, ColourLightDark.serializer())
                ?: unset.eventColour,
            tags = texts(SharedField.TAGS).orEmpty().mapNotNull(TagMapping::decode),
            alerts = alerts,
            location = decoded(SharedField.LOCATION, Location.serializer()),
            links = texts(SharedField.LINKS).orEmpty().mapNotNull(::linkOf),
            phoneNumbers = texts(SharedField.PHONE_NUMBERS).orEmpty().mapNotNull(::phoneNumberOf),
            allDay = flag(SharedField.ALL_DAY) ?: false,
            kind = text(SharedField.ITEM_KIND)?.let { name -> CalendarItemKind.entries.firstOrNull { it.name == name } }
                ?: CalendarItemKind.Event,
            recurrenceAnchor = text(SharedField.RECURRENCE_ANCHOR)
                ?.let { name -> RecurrenceAnchor.entries.firstOrNull { it.name == name } } ?: RecurrenceAnchor.OnSchedule,
            occurrenceLimit = (record[SharedField.OCCURRENCE_LIMIT] as? SharedValue.Number)?.value?.toInt(),
            doNotInterrupt = flag(SharedField.DO_NOT_INTERRUPT) ?: false,
            visibility = texts(SharedField.VISIBILITY)?.let(::viewVisibilityOf)
                ?: unset.visibility,
            publishAsBusy = flag(SharedField.PUBLISH_AS_BUSY) ?: false,
            onCalendarOf = texts(SharedField.ON_CALENDAR_OF).orEmpty().toSet(),
            editableBy = texts(SharedField.EDITABLE_BY).orEmpty().toSet(),
            relation = relation,
            parentId = parent?.substringAfter(':'),
            excludedVariantIds = texts(SharedField.EXCLUDED_VARIANTS).orEmpty().toMutableSet(),
        )
        // The rebuilt series goes through CoDeviceFields.applied with the record before it is
        // returned.
        return CoDeviceFields.applied(series, record)
    }

    /**
     * Unset optional texts are sent as "" so a cleared value overwrites the other side;
     * OCCURRENCE_LIMIT alone maps to null when unset. Sets are sorted so equal series give equal
     * fields. A link is id, url, kind name and title joined by UNIT; a phone number is id, number
     * and name.
     */
    private fun fieldsOf(series: EventSeries, parent: String?): Map<SharedField, SharedValue?> = mapOf(
        SharedField.TITLE to SharedValue.Text(series.title),
        SharedField.SLUG to SharedValue.Text(series.slug),
        SharedField.START_DATE to SharedValue.Text(series.startDate.toString()),
        SharedField.END_DATE to SharedValue.Text(series.endDate?.toString().orEmpty()),
        SharedField.SPAN_END_DATE to SharedValue.Text(series.spanEndDate?.toString().orEmpty()),
        SharedField.START_ANCHOR to SharedValue.Text(json.encodeToString(DateTimeAnchor.serializer(), series.startAnchor)),
        SharedField.END_ANCHOR to SharedValue.Text(json.encodeToString(DateTimeAnchor.serializer(), series.endAnchor)),
        SharedField.DSL_RULE to SharedValue.Text(series.dslRule),
        SharedField.QUALIFIER to SharedValue.Text(series.qualifier.orEmpty()),
        SharedField.DURATION_MINUTES to SharedValue.Number(series.duration.toTotalMinutes().toLong()),
        SharedField.COLOUR to SharedValue.Text(json.encodeToString(ColourLightDark.serializer(), series.eventColour)),
        SharedField.TAGS to SharedValue.Texts(series.tags.map(TagMapping::encode)),
        SharedField.LOCATION to SharedValue.Text(series.location?.let { json.encodeToString(Location.serializer(), it) }.orEmpty()),
        SharedField.LINKS to SharedValue.Texts(series.links.map { listOf(it.id, it.url, it.kind.name, it.title).joinToString(UNIT.toString()) }),
        SharedField.PHONE_NUMBERS to SharedValue.Texts(series.phoneNumbers.map { listOf(it.id, it.number, it.name).joinToString(UNIT.toString()) }),
        SharedField.ALL_DAY to SharedValue.Flag(series.allDay),
        SharedField.ITEM_KIND to SharedValue.Text(series.kind.name),
        SharedField.RECURRENCE_ANCHOR to SharedValue.Text(series.recurrenceAnchor.name),
        SharedField.OCCURRENCE_LIMIT to series.occurrenceLimit?.let { SharedValue.Number(it.toLong()) },
        SharedField.DO_NOT_INTERRUPT to SharedValue.Flag(series.doNotInterrupt),
        SharedField.VISIBILITY to SharedValue.Texts(namesOf(series.visibility)),
        SharedField.PUBLISH_AS_BUSY to SharedValue.Flag(series.publishAsBusy),
        SharedField.ON_CALENDAR_OF to SharedValue.Texts(series.onCalendarOf.sorted()),
        SharedField.EDITABLE_BY to SharedValue.Texts(series.editableBy.sorted()),
        SharedField.PARENT_ID to SharedValue.Text(parent.orEmpty()),
        SharedField.EXCLUDED_VARIANTS to SharedValue.Texts(series.excludedVariantIds.sorted()),
    )

    /**
     * Reverses the link encoding in fieldsOf. Text with fewer than four UNIT-separated parts is
     * dropped, and an unrecognised kind name becomes OTHER.
     */
    private fun linkOf(text: String): EventLink? {
        val parts = text.split(UNIT)
        if (parts.size < 4) return null
        val kind = LinkKind.entries.firstOrNull { it.name == parts[2] } ?: LinkKind.OTHER
        return EventLink(id = parts[0], url = parts[1], kind = kind, title = parts[3])
    }

    /**
     * Reverses the phone number encoding; text with fewer than three parts is dropped.
     */
    private fun phoneNumberOf(text: String): PhoneNumber? {
        val parts = text.split(UNIT)
        if (parts.size < 3) return null
        return PhoneNumber(id = parts[0], number = parts[1], name = parts[2])
    }
}

/** What another person sees of the events kept from them. */
object PartnerEvents {
    /**
     * A hidden record as a busy slot: its timing under the title "Busy", with nothing else of
     * the event. Null when its timing cannot be read.
     */
    fun busySeries(record: SharedRecord): EventSeries? =
        EventSeriesMapping.rebuild(record)?.copy(
            title = "Busy",
            slug = "",
            tags = emptyList(),
            location = null,
            links = emptyList(),
            phoneNumbers = emptyList(),
            relation = EventRelation.Standalone,
            parentId = null,
        )
}
