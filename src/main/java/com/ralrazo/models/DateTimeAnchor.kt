package com.ralrazo.models

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.time.Instant

/**
 * Where an event's start or end sits: a date and the time the user sees ([userTime]), with the
 * zone it was made for ([userTimeZone]), and, when the time was given in a zone of its own, that
 * time as said ([inputTime] in [inputTimeZone], named as the user named it in
 * [inputTimeZoneSaid]) with the moment it denotes ([originalUTC]).
 *
 * A floating anchor ([floating]) has no input zone: it is a wall-clock time read in whatever zone
 * the user is in on that day, so it stays at 09:00 when the user travels. An anchor with an input
 * zone ([hasOverride]) is a fixed moment in that zone.
 */
@Serializable
data class DateTimeAnchor(
    val date: LocalDate,
    val userTime: LocalTime,
    val userTimeZone: String = "",
    val inputTime: LocalTime? = null,
    val inputTimeZone: String? = null,
    val inputTimeZoneSaid: String? = null,
    @Serializable(with = InstantAsText::class)
    val originalUTC: Instant? = null,
) {
    /** Whether the time was given in a zone of its own rather than floating. */
    val hasOverride: Boolean get() = inputTimeZone != null

    /** The name of the user's zone as it is shown. */
    val userZoneName: String get() = userTimeZone

    /** The date and time the user sees. */
    val dateTime: LocalDateTime get() = LocalDateTime(date, userTime)

    companion object {
        /** A wall-clock time with no zone of its own; [zoneId] records the zone it was made in. */
        fun floating(
            date: LocalDate,
            time: LocalTime,
            zoneId: String = TimeZone.currentSystemDefault().id,
        ): DateTimeAnchor = DateTimeAnchor(date, time, zoneId)
    }
}

/**
 * The moment the wall-clock [dateTime] denotes. An anchor that recorded the moment its time was
 * given for ([DateTimeAnchor.originalUTC]) answers with it while it still names the same date and
 * time; one whose time was said on the same clock in a zone of its own (a fixed offset picks one
 * pass of a repeated hour) reads that time in its zone. Otherwise the time is read in [timeZone],
 * or in the user's zone on that date.
 */
fun resolveInstant(dateTime: LocalDateTime, anchor: DateTimeAnchor?, timeZone: TimeZone? = null): Instant {
    if (anchor != null && anchor.dateTime == dateTime) {
        anchor.originalUTC?.let { return it }
        if (anchor.inputTime == anchor.userTime) {
            val said = anchor.inputTimeZone?.let { runCatching { TimeZone.of(it) }.getOrNull() }
            if (said != null) return dateTime.toInstant(said)
        }
    }
    return dateTime.toInstant(timeZone ?: UserTimeZonePeriods.resolver.zoneAt(dateTime.date))
}

/**
 * The same anchor on [date]: the same wall-clock time; an anchor that recorded its moment records
 * that time in its input zone on the new day.
 */
fun DateTimeAnchor.carriedTo(date: LocalDate): DateTimeAnchor {
    if (date == this.date) return this
    val moved = copy(date = date, originalUTC = null)
    val zone = inputTimeZone?.let { runCatching { TimeZone.of(it) }.getOrNull() }
    return if (originalUTC == null || zone == null) moved
    else moved.copy(originalUTC = originalUTC.plus(this.date.daysUntil(date), DateTimeUnit.DAY, zone))
}

/** Writes an instant as ISO-8601 text. */
internal object InstantAsText : KSerializer<Instant> {
    override val descriptor = PrimitiveSerialDescriptor("com.ralrazo.models.Instant", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(value.toString())

    override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())
}
