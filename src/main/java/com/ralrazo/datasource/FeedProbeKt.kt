package com.ralrazo.datasource

import com.example.cal.ics.IcsCalendarParser
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.Json

private const val ICS_MARKER = "BEGIN:VCALENDAR"

/**
 * Fetches [url] and tells the user what it turned out to be — or what stopped us getting that
 * far.
 *
 * Looks at the body itself: anything containing a VCALENDAR block is treated as a calendar,
 * anything else only counts if it parses as JSON.
 */
suspend fun probeFeed(
    url: String,
    fetchText: suspend (String) -> FeedTextResult,
): FeedProbe {
    return when (val fetched = fetchText(toFetchableIcsUrl(url))) {
        is FeedTextResult.Error -> FeedProbe.Failed(friendlyFetchError(fetched.message))
        else -> {
            // A leading byte-order mark would make the JSON parse fail. The calendar check uses
            // contains, so it would match either way.
            val body = (fetched as FeedTextResult.Success).text.trim().removePrefix("\uFEFF")
            when {
                // The calendar check runs first, so a JSON body containing the marker text
                // anywhere is probed as a calendar.
                body.contains(ICS_MARKER, ignoreCase = true) -> probeIcs(body)
                else -> {
                    // Parse errors are swallowed. Any valid JSON counts, even a bare string or
                    // number.
                    val document = runCatching { Json.parseToJsonElement(body) }.getOrNull()
                    if (document != null) {
                        FeedProbe.Json(document)
                    } else {
                        FeedProbe.Failed(
                            "Reached that address, but it isn't a calendar or a JSON feed. " +
                                "Check the URL points at an .ics or .json file.",
                        )
                    }
                }
            }
        }
    }
}

private fun probeIcs(body: String): FeedProbe {
    // A calendar that fails to parse is reported the same way as an empty one.
    val events = runCatching {
        IcsCalendarParser.parse(body, TimeZone.currentSystemDefault())
    }.getOrDefault(emptyList())

    if (events.isEmpty()) {
        return FeedProbe.Failed("That looks like a calendar, but it has no events in it.")
    }

    // This can be empty even when events exist, if every title is blank.
    val titles = events.map { it.title }.filter { it.isNotBlank() }.distinct().take(3)
    val withinDay = events.filter { it.rrule?.isSubDaily == true }
    return FeedProbe.Ics(
        eventCount = events.size,
        sampleTitles = titles,
        withinDayNotice = withinDayNotice(withinDay.map { it.title }),
    )
}

/**
 * Turns a raw transport error into something worth showing a user: what appears on screen
 * should tell them what to *do*.
 */
fun friendlyFetchError(raw: String): String = when {
    // The first match wins. A message like "SSL handshake timed out" gets the timeout wording.
    raw.contains("UnknownHost", ignoreCase = true) ||
        raw.contains("UnresolvedAddress", ignoreCase = true) ->
        "Couldn't reach that address. Check the URL for typos."
    raw.contains("timeout", ignoreCase = true) || raw.contains("timed out", ignoreCase = true) ->
        "That address took too long to reply. Check the URL, or try again."
    raw.contains("SSL", ignoreCase = true) || raw.contains("certificate", ignoreCase = true) ->
        "Couldn't make a secure connection to that address."
    else -> "Couldn't fetch that feed. Check the URL."
}
