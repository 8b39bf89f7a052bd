/*
 * Converts ZonedTime to and from a private surrogate holding time, zone and date, and lets the
 * surrogate's generated serializer do the field encoding in both directions.
 */
package com.ralrazo.time

import com.ralrazo.models.ZoneSpec
import com.ralrazo.models.ZoneSpecSerializer
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes [ZonedTime] to/from `{"time":"…","zone":…,"date":"…"}`. `zone`/`date` are omitted
 * when default/null and default on decode, so a plain local time stays `{"time":"…"}`.
 */
object ZonedTimeSerializer : KSerializer<ZonedTime> {
    /**
     * Null defaults let input omit zone and date.
     */
    @Serializable
    @SerialName("ZonedTime")
    private class Surrogate(val time: LocalTime, val zone: ZoneSpec? = null, val date: LocalDate? = null)

    /**
     * Shares the surrogate's descriptor, so the schema matches what serialize writes.
     */
    override val descriptor = Surrogate.serializer().descriptor

    override fun serialize(encoder: Encoder, value: ZonedTime) {
        encoder.encodeSerializableValue(Surrogate.serializer(), Surrogate(value.local, value.zone, value.date))
    }

    /**
     * An absent zone or date arrives as null in ZonedTime.
     */
    override fun deserialize(decoder: Decoder): ZonedTime =
        decoder.decodeSerializableValue(Surrogate.serializer()).let { ZonedTime(it.time, it.zone, it.date) }
}
