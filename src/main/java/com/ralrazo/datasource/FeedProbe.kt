package com.ralrazo.datasource

import kotlinx.serialization.json.JsonElement

/**
 * What a probed feed URL turned out to be.
 */
sealed interface FeedProbe {
    /**
     * The URL returned something that looked like an iCalendar file.
     *
     * [withinDayNotice] describes the events that recur at sub-daily frequency, if there are any.
     */
    data class Ics(
        val eventCount: Int,
        val sampleTitles: List<String>,
        val withinDayNotice: String? = null,
    ) : FeedProbe

    /**
     * The URL returned parseable JSON. [document] is the whole parsed response.
     */
    data class Json(val document: JsonElement) : FeedProbe

    /** Nothing usable came back. [message] is already phrased for a person, not for a log. */
    data class Failed(val message: String) : FeedProbe
}
