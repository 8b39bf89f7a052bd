/*
 * Converts one fetched item, a string-keyed map, into an event creation request, using the keys
 * and formats stored on its feed source. It reads the title and start date first, then the
 * optional time, end date, duration and qualifier. It builds a DSL rule from the category and
 * member name and applies tag defaults last. A missing required field or an unreadable colour
 * gives null.
 */
package com.ralrazo.datasource

import com.ralrazo.data.CreateEventRequest
import com.ralrazo.data.withTagDefaultsForImport
import com.ralrazo.models.EventTag
import com.ralrazo.models.normalisedTags
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import kotlinx.datetime.LocalTime

/**
 * Reads the optional qualifier field from a single fetched item,
 * trimmed and blank-safe.
 */
fun extractQualifier(item: Map<String, String>, qualifierKey: String?): String? {
    if (qualifierKey == null) return null
    val value = item[qualifierKey]?.trim() ?: return null
    return value.ifEmpty { null }
}

fun mapFeedItemToEvent(
    item: Map<String, String>,
    source: FeedDataSource,
    tag: EventTag,
    eventId: String,
): CreateEventRequest? {
    // A blank or missing title, or a missing or unparseable start date, drops the item.
    val title = item[source.titleKey]?.takeIf { it.isNotBlank() } ?: return null
    val startDate = parseFeedDate(item[source.dateKey] ?: return null, source.dateFormat) ?: return null

    val startTime = resolveTime(item, source.startTimeKey, source.timePattern)

    val endDate = source.endDateKey?.let { key ->
        item[key]?.let { value -> parseFeedDate(value, source.dateFormat) }
    }

    // Duration passes through as raw text, and an absent key or value becomes an empty string.
    val durationMinutes = source.durationKey?.let { key -> item[key] ?: "" } ?: ""

    // An item is all-day exactly when no start time resolved, and it is then stored with midnight
    // as its time.
    val isAllDay = startTime == null

    val qualifier = extractQualifier(item, source.qualifierKey)
    // The qualifier tells apart items sharing a title in the DSL member name.
    val memberName = feedMemberName(title, qualifier)
    val dslRule = "${source.category}($memberName)"
    return CreateEventRequest(
        id = eventId,
        title = title,
        time = startTime ?: kotlinx.datetime.LocalTime(0, 0),
        tags = listOf(tag).normalisedTags(),
        date = startDate,
        endDate = endDate,
        dslRule = dslRule,
        qualifier = qualifier,
        duration = durationMinutes,
        allDay = isAllDay,
        eventColour = ColourLightDark(
            Colour.fromHex(source.lightColourHex) ?: return null,
            Colour.fromHex(source.darkColourHex) ?: return null,
        ),
    ).withTagDefaultsForImport(tag)
}

private fun resolveTime(item: Map<String, String>, timeKey: String?, timePattern: String?): LocalTime? {
    // A time is read only when both a key and a pattern are set; otherwise the item ends up
    // all-day.
    if (timeKey != null && timePattern != null) {
        val raw = item[timeKey] ?: return null
        return parseFeedTime(raw, timePattern)
    }
    return null
}
