package com.ralrazo.calendarsync

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Google Calendar, on top of [BearerJsonClient]'s plumbing; all that is Google-specific
 * here is the request shape.
 *
 * Deliberately dumb about payloads: it handles JSON objects, not events. The client only
 * knows where a calendar's events live, how to page through them, and how an event gets
 * into Google.
 */
class GoogleCalendarClient(
    http: HttpClient,
) : BearerJsonClient(http, providerName = "Google") {

    /** Every calendar in the signed-in user's calendar list. */
    suspend fun listCalendars(accessToken: String): RemoteApiResult<List<JsonObject>> =
        collectPages({ pageToken ->
            list(CALENDAR_LIST_URL, accessToken, pageToken)
        }, ::parsePage)

    /** The signed-in account's email address, or null when it can't be read. */
    suspend fun signedInEmail(accessToken: String): String? {
        val answer = call(HttpMethod.Get, USERINFO_URL, accessToken)
        // Any non-Ok answer gives null, including Unauthorised, so callers can't tell a bad token
        // from a missing field.
        return if (answer is RemoteApiResult.Ok) stringFrom(answer.value, "email") else null
    }

    /**
     * Everything in a window, tombstones and all. Recurrences come back unexpanded.
     */
    suspend fun listEvents(
        accessToken: String,
        calendarId: String,
        timeMin: String,
        timeMax: String,
    ): RemoteApiResult<List<JsonObject>> =
        collectPages({ pageToken ->
            list(eventsUrl(calendarId), accessToken, pageToken) {
                parameter("timeMin", timeMin)
                parameter("timeMax", timeMax)
                // False keeps each recurring series as one master event. Expanding it into
                // occurrences is left to instances().
                parameter("singleEvents", false)
                // Deleted events come back too, so callers can spot removals as well as changes.
                parameter("showDeleted", true)
            }
        }, ::parsePage, tolerateBadRequest = true)

    /** PUT with our own ID replaces the event wholesale; a missing event is created with POST. */
    suspend fun putEvent(
        accessToken: String,
        calendarId: String,
        eventId: String,
        body: JsonObject,
    ): RemoteApiResult<Unit> {
        val updated = call(HttpMethod.Put, eventUrl(calendarId, eventId), accessToken, body)
        // Only a not-found failure falls back to POST. Unauthorised and every other failure are
        // returned as they are, so a rejected token never turns into a create.
        if (updated is RemoteApiResult.Failed && updated.notFound) {
            // No event under this ID on the remote side: create it instead.
            return withoutBody(call(HttpMethod.Post, eventsUrl(calendarId), accessToken, body))
        }
        // A successful PUT's reply body is discarded and only the outcome is kept.
        return withoutBody(updated)
    }

    /** Creates a calendar and returns its id; a reply without an id counts as a failure. */
    suspend fun createCalendar(accessToken: String, summary: String): RemoteApiResult<String> =
        when (val made = call(
            method = HttpMethod.Post,
            url = CALENDARS_URL,
            accessToken = accessToken,
            body = buildJsonObject { put("summary", summary) },
        )) {
            is RemoteApiResult.Ok ->
                stringFrom(made.value, "id")?.let { RemoteApiResult.Ok(it) }
                    ?: RemoteApiResult.Failed(unreadable)
            RemoteApiResult.Unauthorised -> RemoteApiResult.Unauthorised
            is RemoteApiResult.Failed -> made
        }

    /** The occurrences of a recurring event within a window. */
    suspend fun instances(
        accessToken: String,
        calendarId: String,
        eventId: String,
        timeMin: String,
        timeMax: String,
    ): RemoteApiResult<List<JsonObject>> =
        collectPages({ pageToken ->
            list("${eventUrl(calendarId, eventId)}/instances", accessToken, pageToken) {
                parameter("timeMin", timeMin)
                parameter("timeMax", timeMax)
            }
        }, ::parsePage)

    suspend fun deleteEvent(
        accessToken: String,
        calendarId: String,
        eventId: String,
    ): RemoteApiResult<Unit> =
        withoutBody(call(HttpMethod.Delete, eventUrl(calendarId, eventId), accessToken))

    /** One page of a Google list endpoint, continuing from [pageToken] when there is one. */
    private suspend fun list(
        url: String,
        accessToken: String,
        pageToken: String?,
        extra: HttpRequestBuilder.() -> Unit = {},
    ): RemoteApiResult<String> =
        call(HttpMethod.Get, url, accessToken) {
            parameter("maxResults", MAX_RESULTS)
            // The first request has no token. Later ones pass on the nextPageToken from the
            // previous page until a page has none.
            if (pageToken != null) parameter("pageToken", pageToken)
            extra()
        }

    /**
     * Parses a calendarList or events page down to raw items; null when the body isn't
     * a readable page. Converting an item is the caller's problem.
     */
    private fun parsePage(body: String): Page? =
        runCatching {
            // A body that isn't a JSON object throws here and runCatching turns it into null.
            // Items that aren't objects are dropped silently rather than failing the whole page.
            val page = Json.parseToJsonElement(body).jsonObject
            Page(
                items = page["items"]?.jsonArray.orEmpty().mapNotNull { it as? JsonObject },
                next = page["nextPageToken"]?.jsonPrimitive?.contentOrNull,
            )
        }.getOrNull()

    private companion object {
        const val CALENDAR_LIST_URL =
            "https://www.googleapis.com/calendar/v3/users/me/calendarList"
        const val CALENDARS_URL = "https://www.googleapis.com/calendar/v3/calendars"
        const val USERINFO_URL = "https://openidconnect.googleapis.com/v1/userinfo"
        // The page size sent on every list call, so a calendar with more items than this takes
        // several requests.
        const val MAX_RESULTS = 250

        /** Calendar ids can hold characters that need escaping in a URL path. */
        fun eventsUrl(calendarId: String) = "$CALENDARS_URL/${calendarId.encodeURLPathPart()}/events"

        // Both ids are escaped, so a "/" or "#" inside one stays within its own path segment.
        fun eventUrl(calendarId: String, eventId: String) =
            "${eventsUrl(calendarId)}/${eventId.encodeURLPathPart()}"
    }
}
