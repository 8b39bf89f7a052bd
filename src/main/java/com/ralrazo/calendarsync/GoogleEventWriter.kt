package com.ralrazo.calendarsync

import com.example.cal.RuleOutput
import com.example.cal.ics.IcsAlarmAction
import com.example.cal.ics.IcsAlarmAnchor
import com.example.cal.ics.IcsEvent
import com.example.cal.ics.toRRuleString
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Builds the JSON body Google Calendar expects for an event, and the event id an exported event
 * lives under.
 *
 * Google lets the client choose an event's id, as long as it is 5 to 1024 characters of base32hex
 * (`0-9`, `a-v`). An exported event's id is [ID_PREFIX] followed by its local id in base32hex, so
 * resending the same event replaces the same remote one, and a read-back event tells which local
 * event it is.
 */
object GoogleEventWriter {

    /** Marks an id made by [googleIdFor]; itself base32hex, so the whole id stays valid. */
    private const val ID_PREFIX = "localid0"

    private const val ALPHABET = "0123456789abcdefghijklmnopqrstuv"

    /** Google allows at most five reminder overrides, each at most four weeks ahead. */
    private const val MAX_REMINDERS = 5
    private const val MAX_REMINDER_MINUTES = 40320

    /** The Google event id for the local event [localId]. */
    fun googleIdFor(localId: String): String = ID_PREFIX + base32Hex(localId.encodeToByteArray())

    /**
     * The local event id a Google event id was made from by [googleIdFor], or null for an event
     * made at Google (or anywhere else).
     */
    fun localIdFrom(googleId: String): String? {
        if (!googleId.startsWith(ID_PREFIX)) return null
        val encoded = googleId.removePrefix(ID_PREFIX)
        val bytes = fromBase32Hex(encoded) ?: return null
        val localId = runCatching {
            Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString()
        }.getOrNull() ?: return null
        // Only an exact round trip counts, so a Google id that merely starts with the prefix is
        // not taken for one of ours.
        return localId.takeIf { it.isNotEmpty() && googleIdFor(it) == googleId }
    }

    /**
     * Google event resource for [event] under the id [remoteId]. Timed moments are written as
     * local times in [timeZone]; all-day ones as dates, the end exclusive.
     */
    fun toGoogleEvent(event: IcsEvent, remoteId: String, timeZone: String): JsonObject = buildJsonObject {
        put("id", remoteId)
        put("summary", event.title)
        put("description", event.description ?: "")
        put("location", event.location ?: "")
        put("start", moment(event.dtStart, event.startTime, timeZone))
        put("end", moment(ExternalEventTimes.endDate(event), ExternalEventTimes.endTime(event), timeZone))
        val recurrence = recurrenceOf(event, timeZone)
        // An empty list clears any recurrence the remote copy had, as a PUT replaces it whole.
        putJsonArray("recurrence") { recurrence.forEach { add(it) } }
        putJsonObject("reminders") {
            put("useDefault", false)
            putJsonArray("overrides") {
                event.alarms
                    .filter { it.anchor == IcsAlarmAnchor.Start && it.offsetMinutes <= 0 }
                    .map { it to -it.offsetMinutes }
                    .filter { (_, minutes) -> minutes <= MAX_REMINDER_MINUTES }
                    .take(MAX_REMINDERS)
                    .forEach { (alarm, minutes) ->
                        addJsonObject {
                            put("method", if (alarm.action == IcsAlarmAction.Email) "email" else "popup")
                            put("minutes", minutes)
                        }
                    }
            }
        }
    }

    /** The RRULE, EXRULE, EXDATE and RDATE lines of [event], as Google's `recurrence` holds them. */
    private fun recurrenceOf(event: IcsEvent, timeZone: String): List<String> {
        val time = event.startTime
        val lines = mutableListOf<String>()
        event.rrule?.let { lines += "RRULE:" + it.toRRuleString(time) }
        event.exRules.forEach { lines += "EXRULE:" + it.toRRuleString(time) }
        val excluded = event.exDates.map { RuleOutput(it, time) } + event.exOccurrences
        val extra = event.rDates.map { RuleOutput(it, time) } + event.rOccurrences
        dateLine("EXDATE", excluded, timeZone)?.let { lines += it }
        dateLine("RDATE", extra, timeZone)?.let { lines += it }
        return lines
    }

    /** One date-list line; dates without a time as DATE values, the rest as local times in [timeZone]. */
    private fun dateLine(name: String, moments: List<RuleOutput>, timeZone: String): String? {
        if (moments.isEmpty()) return null
        return if (moments.all { it.time == null }) {
            "$name;VALUE=DATE:" + moments.joinToString(",") { basicDate(it.date) }
        } else {
            "$name;TZID=$timeZone:" + moments.joinToString(",") {
                basicDate(it.date) + "T" + basicTime(it.time ?: LocalTime(0, 0))
            }
        }
    }

    /** A Google moment: `{date}` for an all-day one, `{dateTime, timeZone}` for a timed one. */
    private fun moment(date: LocalDate, time: LocalTime?, timeZone: String): JsonObject = buildJsonObject {
        if (time == null) {
            put("date", date.toString())
        } else {
            put("dateTime", "$date" + "T" + with(ExternalEventTimes) { time.toIsoSeconds() })
            put("timeZone", timeZone)
        }
    }

    private fun basicDate(date: LocalDate): String = date.toString().replace("-", "")

    private fun basicTime(time: LocalTime): String = with(ExternalEventTimes) { time.toIsoSeconds() }.replace(":", "")

    /** Base32hex without padding, lowercase. */
    private fun base32Hex(bytes: ByteArray): String {
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (byte in bytes) {
            buffer = (buffer shl 8) or (byte.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                out.append(ALPHABET[(buffer shr (bits - 5)) and 31])
                bits -= 5
            }
        }
        if (bits > 0) out.append(ALPHABET[(buffer shl (5 - bits)) and 31])
        return out.toString()
    }

    /** The bytes of unpadded lowercase base32hex, or null for a character outside the alphabet. */
    private fun fromBase32Hex(text: String): ByteArray? {
        val out = java.io.ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (ch in text) {
            val value = ALPHABET.indexOf(ch)
            if (value < 0) return null
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                out.write((buffer shr (bits - 8)) and 0xff)
                bits -= 8
            }
            buffer = buffer and ((1 shl bits) - 1)
        }
        return out.toByteArray()
    }
}
