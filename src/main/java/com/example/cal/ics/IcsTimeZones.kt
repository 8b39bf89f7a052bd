/*
 * Writes VTIMEZONE lines for a zone id from java.time zone rules. block looks up the rules. A zone
 * with yearly transition rules gets one STANDARD or DAYLIGHT part per rule from part, and a zone
 * without them gets one STANDARD part at its current offset. part writes each rule as a DTSTART in
 * 1970 on the clock in force before the change, plus a yearly RRULE.
 */
package com.example.cal.ics

import java.time.ZoneId
import java.time.ZoneOffset
import java.time.zone.ZoneOffsetTransitionRule

/** VTIMEZONE blocks for the zones a calendar's times are written in. */
internal object IcsTimeZones {
    /**
     * Indexed by DayOfWeek.value - 1, since java.time numbers Monday to Sunday as 1 to 7.
     */
    private val DAYS = listOf("MO", "TU", "WE", "TH", "FR", "SA", "SU")

    /** The VTIMEZONE lines for [zoneId], or none for a zone the system does not know. */
    fun block(zoneId: String): List<String> {
        // ZoneId.of throws for an unknown or malformed id, and runCatching turns that into no
        // block at all.
        val rules = runCatching { ZoneId.of(zoneId).rules }.getOrNull() ?: return emptyList()
        val lines = mutableListOf("BEGIN:VTIMEZONE", "TZID:$zoneId")
        val yearly = rules.transitionRules
        if (yearly.isEmpty()) {
            // With no yearly rules, the offset in force now is written as both the from and to
            // offset.
            val offset = rules.getOffset(java.time.Instant.now())
            lines += listOf("BEGIN:STANDARD", "DTSTART:19700101T000000", "TZOFFSETFROM:${offset(offset)}", "TZOFFSETTO:${offset(offset)}", "END:STANDARD")
        } else {
            for (rule in yearly) lines += part(rule)
        }
        lines += "END:VTIMEZONE"
        return lines
    }

    private fun part(rule: ZoneOffsetTransitionRule): List<String> {
        // A part is DAYLIGHT only when the offset after the change is above the standard offset.
        val kind = if (rule.offsetAfter.totalSeconds > rule.standardOffset.totalSeconds) "DAYLIGHT" else "STANDARD"
        // The wall-clock time of the change, on the clock in force before it.
        val wall = when (rule.timeDefinition) {
            // A UTC-defined time gains the earlier offset: 01:00 UTC with +01:00 before the change
            // is 02:00 on the wall clock.
            ZoneOffsetTransitionRule.TimeDefinition.UTC -> rule.localTime.plusSeconds(rule.offsetBefore.totalSeconds.toLong())
            // For a standard-time definition, the wall clock adds the gap between the earlier
            // offset and standard time: 02:00 with +02:00 before and +01:00 standard gives 03:00.
            ZoneOffsetTransitionRule.TimeDefinition.STANDARD ->
                rule.localTime.plusSeconds((rule.offsetBefore.totalSeconds - rule.standardOffset.totalSeconds).toLong())
            else -> rule.localTime
        }
        val month = rule.month.value
        val day = rule.dayOfMonthIndicator
        val byDay = rule.dayOfWeek?.let { dow ->
            val code = DAYS[dow.value - 1]
            when {
                day < 0 -> "-1$code"
                // Days 1, 8, 15, 22 and 29 start a week of the month: on or after day 8 becomes
                // 2SU.
                day >= 1 && (day - 1) % 7 == 0 -> "${(day - 1) / 7 + 1}$code"
                // On or after six days before the month's end is the last such weekday: day 25 in
                // a 31-day month becomes -1SU.
                day == rule.month.minLength() - 6 || day == rule.month.maxLength() - 6 -> "-1$code"
                else -> null
            }
        }
        // A negative indicator becomes a day of the shortest month: -1 in February gives 28 + (-1)
        // + 1 = 28.
        val start = "1970${month.toString().padStart(2, '0')}${(if (day > 0) day else rule.month.minLength() + day + 1).toString().padStart(2, '0')}" +
            "T${wall.hour.toString().padStart(2, '0')}${wall.minute.toString().padStart(2, '0')}00"
        return listOfNotNull(
            "BEGIN:$kind",
            "DTSTART:$start",
            "TZOFFSETFROM:${offset(rule.offsetBefore)}",
            "TZOFFSETTO:${offset(rule.offsetAfter)}",
            byDay?.let { "RRULE:FREQ=YEARLY;BYMONTH=$month;BYDAY=$it" } ?: "RRULE:FREQ=YEARLY;BYMONTH=$month;BYMONTHDAY=$day",
            "END:$kind",
        )
    }

    /** `+0100`, `-0500`. */
    private fun offset(offset: ZoneOffset): String {
        val total = offset.totalSeconds
        val sign = if (total < 0) "-" else "+"
        val abs = kotlin.math.abs(total)
        // Seconds are dropped: -18000 gives -0500.
        return "$sign${(abs / 3600).toString().padStart(2, '0')}${(abs % 3600 / 60).toString().padStart(2, '0')}"
    }
}
