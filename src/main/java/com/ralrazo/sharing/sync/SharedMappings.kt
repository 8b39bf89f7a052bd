package com.ralrazo.sharing.sync

import com.example.cal.RuleOutput
import com.ralrazo.data_classes.Duration
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.Inheritable
import com.ralrazo.models.InnerEventAnchor
import com.ralrazo.sharing.eventlink.ReceivedEvent
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedTagDefaults
import com.ralrazo.sharing.sync.models.SharedValue
import com.ralrazo.ui.colours.Colour
import kotlinx.datetime.LocalTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The JSON the record bodies are written in. */
private val bodies = Json { ignoreUnknownKeys = true }

private fun <T> body(serializer: KSerializer<T>, value: T): SharedValue =
    SharedValue.Text(bodies.encodeToString(serializer, value))

private fun <T> SharedRecord.body(serializer: KSerializer<T>, field: SharedField = SharedField.BODY): T? =
    text(field)?.let { runCatching { bodies.decodeFromString(serializer, it) }.getOrNull() }

private fun kind(name: String): Pair<SharedField, SharedValue> = SharedField.RELATION to SharedValue.Text(name)

/** A tag of the library, as a co-device shares it. */
object TagMapping {
    internal const val PREFIX = "tag:"

    @Serializable
    internal data class TagBody(
        val id: String,
        val name: String,
        val light: String,
        val dark: String,
        val defaults: SharedTagDefaults = SharedTagDefaults(),
    )

    fun recordId(tagId: String): String = PREFIX + tagId

    /** The tag id a tag record id names, or null for any other record. */
    fun tagId(recordId: String): String? = recordId.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)

    fun fields(tag: EventTag): Map<SharedField, SharedValue> =
        mapOf(kind("tag"), SharedField.BODY to SharedValue.Text(encode(tag)))

    fun rebuild(record: SharedRecord): EventTag? = record.text(SharedField.BODY)?.let(::decode)

    /** [tag] as the JSON a tag record or an event's tag list carries. */
    internal fun encode(tag: EventTag): String = bodies.encodeToString(
        TagBody.serializer(),
        TagBody(tag.id, tag.name, tag.lightModeColour.hex, tag.darkModeColour.hex, SharedTagDefaults.of(tag.defaults)),
    )

    /** The tag [text] stands for, or null when it is not a tag's JSON. */
    internal fun decode(text: String): EventTag? {
        val tag = runCatching { bodies.decodeFromString(TagBody.serializer(), text) }.getOrNull() ?: return null
        return EventTag(
            id = tag.id,
            name = tag.name,
            lightModeColour = Colour.fromHex(tag.light) ?: return null,
            darkModeColour = Colour.fromHex(tag.dark) ?: return null,
            defaults = tag.defaults.toTagDefaults(),
        )
    }
}

/** One ticked occurrence, shared between co-devices. */
object CompletionMapping {
    internal const val PREFIX = "done:"

    fun recordId(seriesId: String, at: RuleOutput): String = "$PREFIX$seriesId@$at"

    fun fields(seriesId: String, at: RuleOutput, completedAt: Long? = null): Map<SharedField, SharedValue> =
        listOfNotNull(
            kind("completion"),
            SharedField.BODY to SharedValue.Text("$seriesId@$at"),
            completedAt?.let { SharedField.AT to SharedValue.Number(it) },
        ).toMap()

    /** The series id and occurrence a completion record id names, or null for any other record. */
    fun occurrence(recordId: String): Pair<String, RuleOutput>? {
        if (!recordId.startsWith(PREFIX)) return null
        val rest = recordId.removePrefix(PREFIX)
        val cut = rest.lastIndexOf('@').takeIf { it > 0 } ?: return null
        val at = RuleOutput.parseOrNull(rest.substring(cut + 1)) ?: return null
        return rest.substring(0, cut) to at
    }

    /** When the occurrence was ticked, where the record says. */
    fun completedAt(record: SharedRecord?): Long? = (record?.get(SharedField.AT) as? SharedValue.Number)?.value
}

/** One member's decline of an event. */
object DeclineMapping {
    internal const val PREFIX = "decline:"

    fun recordId(eventId: String, memberId: String): String = "$PREFIX$memberId:$eventId"

    fun fields(eventId: String): Map<SharedField, SharedValue> =
        mapOf(kind("decline"), SharedField.BODY to SharedValue.Text(eventId))

    /** The event id and member id a decline record id names, or null for any other record. */
    fun decline(recordId: String): Pair<String, String>? {
        if (!recordId.startsWith(PREFIX)) return null
        val rest = recordId.removePrefix(PREFIX)
        val cut = rest.indexOf(':').takeIf { it > 0 } ?: return null
        return rest.substring(cut + 1) to rest.substring(0, cut)
    }
}

/** The linked-invite digest: one record per live invite, as the phone keeps it. */
object InviteDigestMapping {
    private const val PREFIX = "invite:"

    fun recordId(eventId: String): String = PREFIX + eventId

    fun fields(invite: SharedEvent): Map<SharedField, SharedValue> =
        mapOf(kind("invite"), SharedField.BODY to body(SharedEvent.serializer(), invite))

    fun records(state: SyncState): List<SharedRecord> = state.recordsPrefixed(PREFIX)

    fun readAll(state: SyncState): List<SharedEvent> = records(state).mapNotNull { it.body(SharedEvent.serializer()) }
}

/** A received invite as one device mirrors it, with what it asks of the calendar. */
data class MirroredReceived(
    val rid: String,
    val received: ReceivedEvent?,
    val calendar: ReceivedCalendarPart?,
)

/** The received-invite records: each device's receiver-side data about an invite. */
object ReceivedInviteRecords {
    private const val PREFIX = "received:"

    fun recordId(rid: String): String = PREFIX + rid

    /** The fields of [received] (and [calendar], when given) that differ from the stored record. */
    fun changes(
        state: SyncState,
        received: ReceivedEvent,
        calendar: ReceivedCalendarPart? = null,
    ): Map<SharedField, SharedValue> {
        val stored = state.record(recordId(received.rid))
        val expected = listOfNotNull(
            kind("received"),
            SharedField.BODY to body(ReceivedEvent.serializer(), received),
            calendar?.let { SharedField.CALENDAR to body(ReceivedCalendarPart.serializer(), it) },
        ).toMap()
        return expected.filter { (field, value) -> stored?.get(field) != value }
    }

    fun readAll(state: SyncState): List<MirroredReceived> = state.recordsPrefixed(PREFIX).map { record ->
        MirroredReceived(
            rid = record.seriesId.removePrefix(PREFIX),
            received = record.body(ReceivedEvent.serializer()),
            calendar = record.body(ReceivedCalendarPart.serializer(), SharedField.CALENDAR),
        )
    }

    /**
     * The received event [mirrored] stands for, over [held] where this device has one: the
     * mirror's own data wins when [mirrorWins], and its calendar part always applies. Null when
     * neither holds the event.
     */
    fun merged(held: ReceivedEvent?, mirrored: MirroredReceived, mirrorWins: Boolean): ReceivedEvent? {
        val base = (if (mirrorWins) mirrored.received ?: held else held ?: mirrored.received) ?: return null
        val calendar = mirrored.calendar ?: return base
        return base.copy(
            calendarAsked = calendar.onCalendar,
            copyEventIds = if (calendar.onCalendar) base.copyEventIds else calendar.copyEventIds,
        )
    }
}

/** Requests a linked device makes of the phone about its invites, and the phone's answers. */
object InviteRequests {
    private const val PREFIX = "request:"

    fun recordId(requestId: String): String = PREFIX + requestId

    fun requestFields(request: InviteRequest): Map<SharedField, SharedValue> =
        mapOf(kind("request"), SharedField.BODY to body(InviteRequest.serializer(), request))

    fun answerFields(answer: InviteAnswer): Map<SharedField, SharedValue> =
        mapOf(SharedField.ANSWER to body(InviteAnswer.serializer(), answer))

    /** The requests [deviceId] made, with their answers. */
    fun askedBy(state: SyncState, deviceId: String): List<AskedOfPhone> =
        state.recordsPrefixed(PREFIX).filter { it.author == deviceId }.mapNotNull { record ->
            val request = record.body(InviteRequest.serializer()) ?: return@mapNotNull null
            AskedOfPhone(request, record.body(InviteAnswer.serializer(), SharedField.ANSWER))
        }

    /** The requests no answer was written to yet, oldest first. */
    fun unanswered(state: SyncState): List<InviteRequest> =
        state.recordsPrefixed(PREFIX).filter { it[SharedField.ANSWER] == null }
            .mapNotNull { it.body(InviteRequest.serializer()) }
            .sortedBy { it.at }
}

/** When a device was last seen, as it writes in its own device record. */
data class DeviceRecord(val memberId: String, val seenAtMillis: Long)

object DeviceRecords {
    private const val PREFIX = "device:"

    fun recordId(memberId: String): String = PREFIX + memberId

    fun fields(seenAtMillis: Long): Map<SharedField, SharedValue> =
        mapOf(kind("device"), SharedField.AT to SharedValue.Number(seenAtMillis))

    fun read(state: SyncState, memberId: String): DeviceRecord? {
        val seen = state.record(recordId(memberId))?.get(SharedField.AT) as? SharedValue.Number ?: return null
        return DeviceRecord(memberId, seen.value)
    }
}

/** The grants by which devices let members into a calendar sealed per member. */
object CalendarGrants {
    private const val PREFIX = "grant:"

    fun recordId(memberId: String): String = PREFIX + memberId

    fun fields(memberId: String): Map<SharedField, SharedValue> =
        mapOf(kind("grant"), SharedField.BODY to SharedValue.Text(memberId))

    /** The members granted so far, by any device. */
    fun members(state: SyncState): Set<String> =
        state.recordsPrefixed(PREFIX).mapTo(mutableSetOf()) { it.seriesId.removePrefix(PREFIX) }

    /** The ids of the grant records [deviceId] wrote. */
    fun recordIdsBy(state: SyncState, deviceId: String): Set<String> =
        state.recordsPrefixed(PREFIX).filter { it.hasWriteFrom(deviceId) }.mapTo(mutableSetOf()) { it.seriesId }
}

/** One shared note: its address, its text and the member who wrote it. */
data class SharedNote(val address: NoteAddress, val text: String, val author: String?)

/** The notes of shared events, one record per note. */
object NoteMapping {
    private const val PREFIX = "note:"

    fun recordId(address: NoteAddress): String = "$PREFIX${address.eventId}/${address.path}"

    fun fields(text: String): Map<SharedField, SharedValue> =
        mapOf(kind("note"), SharedField.BODY to SharedValue.Text(text))

    fun rebuild(record: SharedRecord): SharedNote? {
        if (!record.seriesId.startsWith(PREFIX)) return null
        val rest = record.seriesId.removePrefix(PREFIX)
        val cut = rest.indexOf('/').takeIf { it > 0 } ?: return null
        val text = record.text(SharedField.BODY) ?: return null
        return SharedNote(NoteAddress(rest.substring(0, cut), rest.substring(cut + 1)), text, record.author)
    }
}

/** The fields only a co-device carries: how an inner event is anchored, and the declared hours. */
object CoDeviceFields {
    private val FIELDS = listOf(
        SharedField.INNER_ANCHOR, SharedField.INNER_OFFSET_DAYS, SharedField.INNER_OFFSET_MINUTES,
        SharedField.FOLLOWS_BASE_ALERTS, SharedField.DISABLED_DEFAULT_ALERTS,
        SharedField.DECLARED_TIME, SharedField.DECLARED_END, SharedField.DECLARED_DURATION,
    )

    fun of(series: EventSeries): Map<SharedField, SharedValue> = mapOf(
        SharedField.INNER_ANCHOR to SharedValue.Text(series.innerAnchor.name),
        SharedField.INNER_OFFSET_DAYS to SharedValue.Number(series.innerAnchorOffsetDays.toLong()),
        SharedField.INNER_OFFSET_MINUTES to SharedValue.Number(series.innerAnchorOffsetMinutes.toLong()),
        SharedField.FOLLOWS_BASE_ALERTS to SharedValue.Flag(series.followsBaseAlerts),
        SharedField.DISABLED_DEFAULT_ALERTS to SharedValue.Texts(series.disabledDefaultAlerts.sorted()),
        SharedField.DECLARED_TIME to SharedValue.Text(inheritable(series.declaredTime) { it.toString() }),
        SharedField.DECLARED_END to SharedValue.Text(inheritable(series.declaredEnd) { it.toString() }),
        SharedField.DECLARED_DURATION to SharedValue.Text(inheritable(series.declaredDuration) { it.toTotalMinutes().toString() }),
    )

    /** Whether [record] carries the co-device fields. */
    fun carried(record: SharedRecord?): Boolean = record != null && FIELDS.any { record[it] != null }

    /** [series] with the co-device fields [record] carries. */
    internal fun applied(series: EventSeries, record: SharedRecord): EventSeries {
        if (!carried(record)) return series
        fun number(field: SharedField) = (record[field] as? SharedValue.Number)?.value?.toInt()
        return series.copy(
            innerAnchor = record.text(SharedField.INNER_ANCHOR)
                ?.let { name -> InnerEventAnchor.entries.firstOrNull { it.name == name } } ?: series.innerAnchor,
            innerAnchorOffsetDays = number(SharedField.INNER_OFFSET_DAYS) ?: series.innerAnchorOffsetDays,
            innerAnchorOffsetMinutes = number(SharedField.INNER_OFFSET_MINUTES) ?: series.innerAnchorOffsetMinutes,
            followsBaseAlerts = (record[SharedField.FOLLOWS_BASE_ALERTS] as? SharedValue.Flag)?.value ?: series.followsBaseAlerts,
            disabledDefaultAlerts = (record[SharedField.DISABLED_DEFAULT_ALERTS] as? SharedValue.Texts)?.values?.toSet()
                ?: series.disabledDefaultAlerts,
            declaredTime = record.text(SharedField.DECLARED_TIME)?.let { parsed(it) { t -> LocalTime.parse(t) } } ?: series.declaredTime,
            declaredEnd = record.text(SharedField.DECLARED_END)?.let { parsed(it) { t -> LocalTime.parse(t) } } ?: series.declaredEnd,
            declaredDuration = record.text(SharedField.DECLARED_DURATION)
                ?.let { parsed(it) { t -> Duration.fromMinutes(t.toInt()) } } ?: series.declaredDuration,
        )
    }

    private const val INHERIT = "inherit"

    private fun <T> inheritable(value: Inheritable<T>, text: (T) -> String): String = when (value) {
        is Inheritable.Set -> text(value.value)
        Inheritable.Inherit -> INHERIT
    }

    private fun <T : Any> parsed(text: String, parse: (String) -> T): Inheritable<T>? =
        if (text == INHERIT) Inheritable.Inherit else runCatching { Inheritable.Set(parse(text)) }.getOrNull()
}
