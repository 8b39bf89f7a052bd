package com.ralrazo.models

import kotlinx.datetime.FixedOffsetTimeZone
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.UtcOffset
import kotlinx.datetime.offsetAt
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.time.Instant

/**
 * The zone a time was given in: a region whose offset follows its clock changes ([Iana]), or a
 * fixed offset from UTC ([Fixed]). Written and read as its [code]: "Europe/London", "+02:00".
 */
@Serializable(with = ZoneSpecSerializer::class)
sealed class ZoneSpec {
    /** The text that [parse] reads back. */
    abstract val code: String

    /** The offset from UTC in force at [instant]. */
    abstract fun offsetAt(instant: Instant): UtcOffset

    data class Iana(val zone: TimeZone) : ZoneSpec() {
        override val code: String get() = zone.id
        override fun offsetAt(instant: Instant): UtcOffset = zone.offsetAt(instant)
    }

    data class Fixed(val value: FixedOffsetTimeZone) : ZoneSpec() {
        override val code: String get() = value.offset.toString()
        override fun offsetAt(instant: Instant): UtcOffset = value.offset
    }

    companion object {
        /**
         * The zone an unzoned time is read in on [date]: the user's zone for that date when
         * periods in other zones are set, else the device's zone.
         */
        fun default(date: LocalDate): ZoneSpec = Iana(UserTimeZonePeriods.resolver.zoneAt(date))

        /** A region id ("Asia/Tokyo") or an offset ("+09:00", "Z"); throws for anything else. */
        fun parse(code: String): ZoneSpec {
            val zone = TimeZone.of(code.trim())
            return if (zone is FixedOffsetTimeZone) Fixed(zone) else Iana(zone)
        }
    }
}

/** Writes a [ZoneSpec] as its code string. */
object ZoneSpecSerializer : KSerializer<ZoneSpec> {
    override val descriptor = PrimitiveSerialDescriptor("ZoneSpec", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ZoneSpec) = encoder.encodeString(value.code)

    override fun deserialize(decoder: Decoder): ZoneSpec = ZoneSpec.parse(decoder.decodeString())
}
