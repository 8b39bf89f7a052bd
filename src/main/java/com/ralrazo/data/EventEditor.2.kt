package com.ralrazo.data

import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.EventAlert
import com.ralrazo.models.emptyAlertSet
import com.example.cal.RuleOutput
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

private const val MAX_CHAIN = 8

/**
 * Reads [dslRule] as a single date-time (when it contains 'T') or a single date.
 * Returns null when it does not parse as that.
 */
fun singleOccurrenceIn(dslRule: String): RuleOutput? {
    val trimmed = dslRule.trim()
    // Any 'T' in the trimmed text selects date-time parsing, with no fallback to plain date
    // parsing if that fails.
    return if ('T' in trimmed) {
        (runCatching { LocalDateTime.parse(trimmed) }.getOrNull())
            ?.let { RuleOutput(it.date, it.time) }
    } else {
        (runCatching { LocalDate.parse(trimmed) }.getOrNull())?.let { RuleOutput(it) }
    }
}

/**
 * Applies the change from [before] to [after] to the alert copies held in this set.
 *
 * A copy matches a [before] alert by id or by content. Alerts missing from [after] drop their copy,
 * changed alerts update their copy in place (keeping the copy's id), and new alerts get a copy with
 * the id `"<ownerId>_<id>"` unless a copy with the same content already exists.
 */
fun TreeSet<EventAlert>.withAlertChangeAsCopies(
    ownerId: String,
    before: Iterable<EventAlert>,
    after: Iterable<EventAlert>,
): TreeSet<EventAlert> {
    // associateBy keeps the last alert for a repeated id, so duplicate ids in the input collapse
    // to one entry.
    val beforeMap = before.associateBy { it.id }
    val afterMap = after.associateBy { it.id }
    val result = toMutableList()

    // Each removed id drops at most one copy, the first that matches either by id or by content.
    for (id in beforeMap.keys - afterMap.keys) {
        result.removeFirst { it.id == id || content(it) == content(beforeMap.getValue(id)) }
    }

    afterMap.forEach { (id, alert) ->
        val previous = beforeMap[id]
        if (previous == null) {
            // New alert: add a copy only if none with the same content is present yet.
            if (result.none { content(it) == content(alert) }) {
                // The copy id joins owner and alert id, for example owner "u1" and id "a" give
                // "u1_a".
                result.add(alert.withId("${ownerId}_$id"))
            }
        } else if (content(previous) != content(alert)) {
            val index = result.indexOfFirst { it.id == id || content(it) == content(previous) }
            // The existing copy keeps its id. A changed alert with no matching copy is ignored.
            if (index >= 0) result[index] = alert.withId(result[index].id)
        }
    }

    return emptyAlertSet().also { next -> result.forEach { next.add(it) } }
}

/**
 * The id is left out, so alerts that differ only in id count as the same content.
 */
private fun content(alert: EventAlert): List<Any?> = listOf(
    alert.title, alert.type, alert.time, alert.triggerType, alert.timeOffsetMinutes,
    alert.action, alert.displayStyle, alert.rings, alert.enabled,
)

internal fun EventAlert.withId(id: String): EventAlert = EventAlert(
    id = id, title = title, type = type, time = time, triggerType = triggerType,
    timeOffsetMinutes = timeOffsetMinutes, action = action, displayStyle = displayStyle,
    rings = rings, enabled = enabled,
)

private fun MutableList<EventAlert>.removeFirst(selector: (EventAlert) -> Boolean) {
    val index = indexOfFirst(selector)
    if (index >= 0) removeAt(index)
}
