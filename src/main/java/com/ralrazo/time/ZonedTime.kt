/*
 * Represents a time of day that may carry a zone and a date, and turns it into an instant when a
 * date is present. Addition, subtraction and ordering all build a LocalDateTime and map it to an
 * Instant through an IANA zone or a fixed offset. When no zone is set, the zone comes from
 * ZoneSpec.default for that date. Undated times fall back to plain time-of-day arithmetic, while
 * ordering borrows the date from the replaceable today supplier. Parsing and toString share one
 * text shape: an optional date, the time, then an optional bracketed zone code.
 */
package com.ralrazo.time

import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.models.ZoneSpec
import kotlin.comparisons.compareValuesBy
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.asTimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn
import kotlinx.serialization.Serializable

/**
 * An hour, minute, second, nanosecond of day which optionally tracks a zone and
 * a date.  When a date is present, addition and subtraction work on the
 * instant in the time's zone rather than on the wall-clock fields; ordering
 * always uses the instant, taking today for an undated time.
 */
@Serializable(with = ZonedTimeSerializer::class)
class ZonedTime(val local: LocalTime, val zone: ZoneSpec? = null, val date: LocalDate? = null) :
    Comparable<ZonedTime> {
    /** Human-friendly spelling. */
    constructor(
        hour: Int,
        minute: Int,
        second: Int = 0,
        nanosecond: Int = 0,
        zone: ZoneSpec? = null,
        date: LocalDate? = null
    ) : this(LocalTime(hour, minute, second, nanosecond), zone, date)

    val hour: Int get() = local.hour
    val minute: Int get() = local.minute
    val second: Int get() = local.second
    val nanosecond: Int get() = local.nanosecond

    fun toSecondOfDay(): Int = local.toSecondOfDay()
    fun toMillisecondOfDay(): Int = local.toMillisecondOfDay()
    fun toNanosecondOfDay(): Long = local.toNanosecondOfDay()

    fun withZone(zone: ZoneSpec?): ZonedTime = ZonedTime(local, zone, date)
    fun withDate(date: LocalDate?): ZonedTime = ZonedTime(local, zone, date)

    /**
     * The UTC instant which has the same wall-clock time in the same zone on the
     * given date.
     */
    fun toInstant(date: LocalDate? = this.date): Instant? {
        // A null result tells minus and plusDuration to take their undated path.
        date ?: return null
        val localDateTime = LocalDateTime(date, local)
        // The fallback zone is chosen for this specific date, so it can differ from one day to
        // another.
        return when (val zone = zone ?: ZoneSpec.default(date)) {
            is ZoneSpec.Iana -> localDateTime.toInstant(zone.zone)
            is ZoneSpec.Fixed -> localDateTime.toInstant(zone.value.offset)
        }
    }

    /**
     * An undated time wraps within the day through LocalTime.plusDuration and keeps its zone; a
     * dated time moves along the real timeline instead.
     */
    fun plusDuration(duration: com.ralrazo.data_classes.Duration): TimeWithDays {
        val date = date
            ?: return local.plusDuration(duration).copy(zone = zone)
        // This is the instant of this time on its own date; the non-null assertion holds because
        // date is non-null here.
        val midnight = toInstant(date)!!
        // Only whole seconds from toTotalSeconds are added, and the result is read back in the
        // zone resolved for the starting date.
        val then = midnight.plus(duration.toTotalSeconds().toDuration(DurationUnit.SECONDS))
            .toLocalDateTime(timeZoneOn(date))
        // The day count is the difference in epoch days, so 23:00 plus two hours gives 01:00 with
        // 1.
        return TimeWithDays(then.time, (then.date.toEpochDays() - date.toEpochDays()).toInt(), zone)
    }

    operator fun plus(duration: com.ralrazo.data_classes.Duration): TimeWithDays = plusDuration(duration)

    /* If either is not dated, only the times of day are compared. */
    operator fun minus(other: ZonedTime): kotlin.time.Duration {
        // Times are compared as instants only when both are dated; otherwise the result is the
        // nanosecond-of-day difference, which can be negative, e.g. 01:00 minus 23:00 gives minus
        // 22 hours.
        val later = toInstant()
        val earlier = other.toInstant()
        return if (later != null && earlier != null) {
            later - earlier
        } else {
            (local.toNanosecondOfDay() - other.local.toNanosecondOfDay()).toDuration(DurationUnit.NANOSECONDS)
        }
    }

    /**
     * If two values fall on the same instant, for example 12:00 at +01:00 and 11:00 in UTC, they
     * are ordered by zone code, then local time, then date, with null sorting first.
     */
    override fun compareTo(other: ZonedTime): Int =
        moment().compareTo(other.moment())
            .takeIf { it != 0 }
            ?: compareValuesBy(this, other, { it.zone?.code }, { it.local }, { it.date })

    /**
     * An undated time takes the date from today(), so ordering undated values depends on the
     * supplier.
     */
    private fun moment() = requireNotNull(toInstant(date ?: today()))

    override fun equals(other: Any?): Boolean =
        other is ZonedTime && local == other.local && zone == other.zone && date == other.date

    override fun hashCode(): Int {
        var result = local.hashCode()
        result = 31 * result + (zone?.hashCode() ?: 0)
        result = 31 * result + (date?.hashCode() ?: 0)
        return result
    }

    /**
     * Resolves the zone the same way toInstant does, but returns a TimeZone for converting back to
     * local time.
     */
    private fun timeZoneOn(date: LocalDate) = when (val zone = zone ?: ZoneSpec.default(date)) {
        is ZoneSpec.Iana -> zone.zone
        is ZoneSpec.Fixed -> zone.value.offset.asTimeZone()
    }

    override fun toString(): String = buildString {
        date?.let { append(it).append('T') }
        append(local)
        zone?.let { append('[').append(it.code).append(']') }
    }

    companion object {
        /**
         * A mutable supplier, so callers can pin the date that undated comparisons use; by default
         * it is the system zone's current date.
         */
        var today: () -> LocalDate = {
            Clock.System.todayIn(TimeZone.currentSystemDefault())
        }

        /**
         * Input is trimmed first, and a bracketed code overrides the zone argument; a missing
         * group destructures as empty and becomes null.
         */
        fun parse(input: String, zone: ZoneSpec? = null): ZonedTime =
            TextForm.matchEntire(input.trim())?.destructured?.let { (date, time, code) ->
                ZonedTime(
                    local = LocalTime.parse(time),
                    zone = code.takeIf { it.isNotEmpty() }?.let { ZoneSpec.parse(it) } ?: zone,
                    date = date.takeIf { it.isNotEmpty() }?.let { LocalDate.parse(it) }
                )
            } ?: throw IllegalArgumentException("Not a time: $input")

        /**
         * These factories never set a date, so the times they build use the undated paths.
         */
        fun fromSecondOfDay(secondOfDay: Int, zone: ZoneSpec? = null): ZonedTime =
            ZonedTime(LocalTime.fromSecondOfDay(secondOfDay), zone)

        fun fromMillisecondOfDay(
            millisecondOfDay: Int,
            zone: ZoneSpec? = null
        ): ZonedTime = ZonedTime(LocalTime.fromMillisecondOfDay(millisecondOfDay), zone)

        fun fromNanosecondOfDay(
            nanosecondOfDay: Long,
            zone: ZoneSpec? = null
        ): ZonedTime = ZonedTime(LocalTime.fromNanosecondOfDay(nanosecondOfDay), zone)
    }
}

/**
 * Group one is the text before T, group two is the time, and group three is the code inside
 * brackets, so "10:30[X]" yields an empty date, "10:30" and "X".
 */
internal val TextForm = "(?:([^T\\[]+)T)?([^\\[]+)(?:\\[(.+)])?".toRegex()

/** Floating (zone unspecified) time of day. */
fun LocalTime.floating(): ZonedTime = ZonedTime(this)

fun LocalTime.inZone(zone: ZoneSpec, date: LocalDate? = null): ZonedTime =
    ZonedTime(this, zone, date)
