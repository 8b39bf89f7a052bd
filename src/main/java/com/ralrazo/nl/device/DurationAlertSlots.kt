package com.ralrazo.nl.device

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads the dur and alert slots: "2 hours", "1h30", "half an hour", "90 mins";
 * "15 minutes before", "an hour before it ends", "when it starts", "the day before at 6pm".
 * An alert comes out in the item's alert shape (trigger and offsetMinutes, or at and
 * daysOffset); what can't be read gives null.
 */
object DurationAlertSlots {

    private val UNIT_MINUTES = listOf(
        Regex("""^(?:w|wk|wks|week|weeks)$""") to 7 * 24 * 60,
        Regex("""^(?:d|day|days)$""") to 24 * 60,
        Regex("""^(?:h|hr|hrs|hour|hours)$""") to 60,
        Regex("""^(?:m|min|mins|minute|minutes)$""") to 1,
    )
    private val CLOCK_SPAN = Regex("""^(\d{1,2}):(\d{2})$""")
    private const val UNIT = """(w|wks?|weeks?|d|days?|h|hrs?|hours?|m|mins?|minutes?)\b"""
    // Digits may touch their unit ("2h", "30min"); words are kept apart from it ("an hour").
    private val AMOUNT = Regex("""\b(\d+(?:\.\d+)?)\s*$UNIT|\b(an?|half an?|[a-z]+(?:[\s-][a-z]+)?)\s+$UNIT""")
    private val COMPACT = Regex("""^(\d+)\s*h\s*(\d+)\s*m?$""")

    private val AT_CLOCK = Regex("""\bat\s+(\d{1,2})(?::(\d{2}))?\s*(am|pm)?\b""")
    private val DAYS_BEFORE = Regex("""\b(?:the\s+)?(day|night|evening|morning)\s+before\b|\b(\d+)\s+days?\s+before\b""")

    /** Minutes in [said], or null when it states no length. */
    fun duration(said: String): Int? {
        val text = said.trim().lowercase()
        CLOCK_SPAN.find(text)?.let { m -> return (m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt()).takeIf { it > 0 } }
        COMPACT.find(text)?.let { m -> return (m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt()).takeIf { it > 0 } }
        var total = 0.0
        var found = false
        for (m in AMOUNT.findAll(text)) {
            val amount = amountOf(amountIn(m)) ?: continue
            val unit = minutesPer(unitIn(m))
            total += amount * unit
            found = true
        }
        // "an hour and a half": the half goes on the unit just read.
        if (found && "and a half" in text) {
            AMOUNT.findAll(text).lastOrNull()?.let { last ->
                total += minutesPer(unitIn(last)) / 2.0
            }
        }
        return total.toInt().takeIf { found && it > 0 }
    }

    /** The alert [said] describes, or null when it can't be read. */
    fun alert(said: String): JsonElement? {
        val text = said.trim().lowercase()
        // A clock time rings on the day, or on a day before it.
        AT_CLOCK.find(text)?.let { m ->
            var hour = m.groupValues[1].toInt()
            val minute = m.groupValues[2].toIntOrNull() ?: 0
            when (m.groupValues[3]) {
                "pm" -> if (hour < 12) hour += 12
                "am" -> if (hour == 12) hour = 0
            }
            if (hour !in 0..23 || minute !in 0..59) return null
            val daysBefore = DAYS_BEFORE.find(text)?.let { d -> d.groupValues[2].toIntOrNull() ?: 1 } ?: 0
            return JsonObject(linkedMapOf(
                "at" to JsonPrimitive("${AssemblePy.pad2(hour)}:${AssemblePy.pad2(minute)}"),
                "daysOffset" to JsonPrimitive(-daysBefore),
            ))
        }
        val toEnd = Regex("""\b(?:end|ends|finish|finishes|over)\b""").containsMatchIn(text)
        val after = Regex("""\bafter\b""").containsMatchIn(text)
        val minutes = duration(text)
            ?: DAYS_BEFORE.find(text)?.let { d -> (d.groupValues[2].toIntOrNull() ?: 1) * 24 * 60 }
        val trigger = when {
            minutes == null -> return if (Regex("""\b(?:start|starts|begin|begins|when)\b""").containsMatchIn(text))
                JsonObject(linkedMapOf("trigger" to JsonPrimitive("BEFORE_EVENT"), "offsetMinutes" to JsonPrimitive(0)))
            else null
            toEnd && after -> "AFTER_EVENT"
            toEnd -> "DURING_EVENT_BEFORE_EVENT_ENDS"
            after -> "DURING_EVENT_AFTER_EVENT_STARTS"
            else -> "BEFORE_EVENT"
        }
        return JsonObject(linkedMapOf(
            "trigger" to JsonPrimitive(trigger),
            "offsetMinutes" to JsonPrimitive(minutes),
        ))
    }

    private fun amountIn(m: MatchResult) = m.groupValues[1].ifEmpty { m.groupValues[3] }

    private fun unitIn(m: MatchResult) = m.groupValues[2].ifEmpty { m.groupValues[4] }

    private fun minutesPer(unit: String) = UNIT_MINUTES.first { (re, _) -> re.matches(unit) }.second

    private fun amountOf(word: String): Double? = when {
        word == "a" || word == "an" -> 1.0
        word.startsWith("half") -> 0.5
        word[0].isDigit() -> word.toDoubleOrNull()
        else -> NumberSlots.numberMentions(word).singleOrNull()?.toDouble()
    }
}
