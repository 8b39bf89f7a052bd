package com.ralrazo.ics

import com.ralrazo.data.location.Location
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventSeries
import com.ralrazo.models.time
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.serializers.LocalDateIso8601Serializer as LocalDateSerializer
import kotlinx.datetime.serializers.LocalTimeIso8601Serializer as LocalTimeSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The header fields of an [EventSeries] that round-trip through an encoded
 * string: [of] extracts them, [applyTo] writes them back, and [encode] /
 * [decode] convert them to and from JSON.
 */
@Serializable
data class SourceFields(
    val title: String,
    @Serializable(with = LocalDateSerializer::class) val startDate: LocalDate,
    @Serializable(with = LocalDateSerializer::class) val endDate: LocalDate? = null,
    @Serializable(with = LocalTimeSerializer::class) val time: LocalTime,
    /** Whole-minute duration. */
    val durationMinutes: Int,
    val allDay: Boolean,
    val dslRule: String,
    val occurrenceLimit: Int? = null,
    val kind: CalendarItemKind = CalendarItemKind.Event,
    @Serializable(with = LocalDateSerializer::class) val spanEndDate: LocalDate? = null,
    /** Null when the source carried none. */
    val location: Location? = null,
) {
    /** Writes these fields onto [existing] and merges the OS calendar fields; falls back to [existing] when the merge yields nothing. */
    fun applyTo(existing: EventSeries): EventSeries =
        mergeOsCalendarFields(existing, existing.withSourceFields(this)) ?: existing

    /** Hex form of the unsigned hash of [encode]. */
    fun fingerprint(): String = encode().hashCode().toUInt().toString(16)

    /** Encodes these fields as JSON. */
    fun encode(): String = json.encodeToString(serializer(), this)

    /**
     * decode returns null for malformed JSON, a missing title, startDate, time, durationMinutes,
     * allDay or dslRule, or any other decoding exception. Fields with defaults may be absent and
     * take their defaults.
     */
    companion object {
        /** Extracts the fields an interchange round trip carries. */
        fun of(event: EventSeries): SourceFields = SourceFields(
            title = event.title,
            startDate = event.startDate,
            endDate = event.endDate,
            time = event.time,
            durationMinutes = event.duration.toTotalMinutes(),
            allDay = event.allDay,
            dslRule = event.dslRule,
            occurrenceLimit = event.occurrenceLimit,
            kind = event.kind,
            spanEndDate = event.spanEndDate,
            location = event.location,
        )

        /** Parses an encoded string; null when it can't be parsed. */
        fun decode(text: String): SourceFields? =
            runCatching { json.decodeFromString(serializer(), text) }.getOrNull()

        // Unknown keys are skipped, so text carrying keys this class lacks still decodes. Fields
        // left at their defaults are not written by encode. Changing this configuration changes
        // the encoded text and so every fingerprint.
        private val json = Json { ignoreUnknownKeys = true }
    }
}
