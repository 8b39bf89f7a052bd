/*
 * Wraps the Microsoft Graph calendar endpoints (listing calendars, events, the events carrying the
 * stamp property and a series' occurrences; creating, updating and deleting events; creating
 * calendars) on top of the inherited bearer-token calls. Listings pass a cursor-driven fetch
 * lambda and parsePage to collectPages. Each fetch goes through page, which sets the time zone and
 * body-type preferences. Single-object replies are reduced by idOf, stringsFrom or withoutBody.
 * Unauthorised results are passed through as the shared Unauthorised object, and Failed results
 * are passed through unchanged.
 */
package com.ralrazo.calendarsync

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Microsoft Graph calendar client.
 * Every method takes a caller-supplied bearer token and reports failures as [RemoteApiResult] values.
 */
class MicrosoftGraphClient(http: HttpClient) : BearerJsonClient(http, "Microsoft") {

    /**
     * Pages through the signed-in user's calendars, without the page cap that the event listings
     * pass.
     */
    suspend fun listCalendars(accessToken: String): RemoteApiResult<List<JsonObject>> =
        collectPages(
            fetch = { cursor ->
                page(cursor ?: "$BASE/me/calendars", accessToken) {
                    // The cursor is the next link read by parsePage and is used as the whole URL,
                    // so query options are added only when there is no cursor.
                    if (cursor == null) parameter("\$top", PAGE_SIZE)
                }
            },
            parse = ::parsePage,
        )

    /**
     * Events in one calendar, each with Calendite's own stamp (a single-value extended
     * property) expanded alongside it.
     */
    suspend fun listEvents(accessToken: String, calendarId: String): RemoteApiResult<List<JsonObject>> =
        collectPages(
            fetch = { cursor ->
                page(cursor ?: eventsUrl(calendarId), accessToken) {
                    // On the first page only, the stamp property is expanded onto each event;
                    // later pages follow the returned link as is.
                    if (cursor == null) {
                        parameter("\$top", PAGE_SIZE)
                        parameter("\$expand", EXPAND_CALENDITE_ID)
                    }
                }
            },
            parse = ::parsePage,
            maxPages = MAX_EVENT_PAGES,
            true,
        )

    /** Positions already removed from a series, as its own instance IDs. */
    suspend fun cancelledOccurrences(
        accessToken: String,
        seriesId: String,
    ): RemoteApiResult<List<String>> =
        when (
            val answer = call(HttpMethod.Get, eventUrl(seriesId), accessToken) {
                // Limits the reply to the one array that stringsFrom reads; a reply it cannot read
                // becomes an empty Ok list, not a failure.
                parameter("\$select", "cancelledOccurrences")
            }
        ) {
            is RemoteApiResult.Ok -> RemoteApiResult.Ok(stringsFrom(answer.value, "cancelledOccurrences"))
            // Each non-Ok case is re-emitted under the list result type, so callers can tell a
            // token problem from other failures.
            RemoteApiResult.Unauthorised -> RemoteApiResult.Unauthorised
            is RemoteApiResult.Failed -> answer
        }

    /**
     * Events in [calendarId] that carry Calendite's stamp with a non-empty value; the service
     * selects them through [HAS_CALENDITE_ID], and only their ids and stamps are returned.
     */
    suspend fun listOwnEvents(
        accessToken: String,
        calendarId: String,
    ): RemoteApiResult<List<JsonObject>> =
        collectPages(
            fetch = { cursor ->
                page(cursor ?: eventsUrl(calendarId), accessToken) {
                    // The service does the filtering, so only events whose stamp value is
                    // non-empty arrive, each holding just its id and the expanded stamp.
                    if (cursor == null) {
                        parameter("\$filter", HAS_CALENDITE_ID)
                        parameter("\$select", "id")
                        parameter("\$expand", EXPAND_CALENDITE_ID)
                        parameter("\$top", PAGE_SIZE)
                    }
                }
            },
            parse = ::parsePage,
            maxPages = MAX_EVENT_PAGES,
            true,
        )

    /** Graph's event resource, as a JSON object. Returns the new event's id. */
    suspend fun createEvent(
        accessToken: String,
        calendarId: String,
        body: JsonObject,
    ): RemoteApiResult<String> =
        idOf(call(HttpMethod.Post, eventsUrl(calendarId), accessToken, body = body))

    /**
     * Sends body as a PATCH to the single event URL; the result carries Unit, so no reply content
     * reaches the caller.
     */
    suspend fun updateEvent(
        accessToken: String,
        eventId: String,
        body: JsonObject,
    ): RemoteApiResult<Unit> = withoutBody(call(HttpMethod.Patch, eventUrl(eventId), accessToken, body))

    /**
     * One series' occurrences between [startDateTime] and [endDateTime], with only
     * `id`, `start` and `isAllDay` selected.
     */
    suspend fun instances(
        accessToken: String,
        seriesId: String,
        startDateTime: String,
        endDateTime: String,
    ): RemoteApiResult<List<JsonObject>> =
        collectPages(
            fetch = { cursor ->
                page(cursor ?: "${eventUrl(seriesId)}/instances", accessToken) {
                    // The window bounds are passed through as given, and only the three selected
                    // fields come back per occurrence.
                    if (cursor == null) {
                        parameter("startDateTime", startDateTime)
                        parameter("endDateTime", endDateTime)
                        parameter("\$select", "id,start,isAllDay")
                        parameter("\$top", PAGE_SIZE)
                    }
                }
            },
            parse = ::parsePage,
        )

    /**
     * Deletes by event id alone, with no calendar in the path.
     */
    suspend fun deleteEvent(accessToken: String, eventId: String): RemoteApiResult<Unit> =
        withoutBody(call(HttpMethod.Delete, eventUrl(eventId), accessToken))

    /**
     * Creates a calendar from the name alone; idOf turns a reply without a readable id into
     * Failed.
     */
    suspend fun createCalendar(accessToken: String, name: String): RemoteApiResult<String> =
        idOf(call(HttpMethod.Post, "$BASE/me/calendars", accessToken, buildJsonObject { put("name", name) }))

    /**
     * Every listing GET goes through here. The headers are set before firstPageOnly runs, so the
     * caller's block adds its options after them.
     */
    private suspend fun page(
        url: String,
        accessToken: String,
        firstPageOnly: HttpRequestBuilder.() -> Unit,
    ): RemoteApiResult<String> = call(HttpMethod.Get, url, accessToken) {
        // Two separate Prefer headers are sent: one asks for times in UTC, the other for
        // plain-text bodies.
        header("Prefer", "outlook.timezone=\"UTC\"")
        header("Prefer", "outlook.body-content-type=\"text\"")
        firstPageOnly()
    }

    /**
     * Any parse error yields null. A missing value array gives no items, and non-object entries
     * are dropped. For example, {"value":[{"id":"a"},3]} gives one item and a null next link.
     */
    private fun parsePage(body: String): Page? = runCatching {
        val root = Json.parseToJsonElement(body).jsonObject
        Page(
            items = root["value"]?.jsonArray.orEmpty().mapNotNull { it as? JsonObject },
            next = root["@odata.nextLink"]?.jsonPrimitive?.contentOrNull,
        )
    }.getOrNull()

    /**
     * An Ok reply becomes Ok only if an id string can be read from it; otherwise it turns into
     * Failed carrying unreadable.
     */
    private fun idOf(answer: RemoteApiResult<String>): RemoteApiResult<String> =
        when (answer) {
            is RemoteApiResult.Ok -> stringFrom(answer.value, "id")?.let { RemoteApiResult.Ok(it) }
                ?: RemoteApiResult.Failed(unreadable)
            RemoteApiResult.Unauthorised -> RemoteApiResult.Unauthorised
            is RemoteApiResult.Failed -> answer
        }

    /**
     * Keeps only primitive entries with content. For example, ["a",null,{}] becomes ["a"], and a
     * body that cannot be parsed gives an empty list.
     */
    private fun stringsFrom(body: String, key: String): List<String> = runCatching {
        Json.parseToJsonElement(body).jsonObject[key]?.jsonArray.orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    }.getOrDefault(emptyList())

    companion object {
        private const val BASE = "https://graph.microsoft.com/v1.0"
        // Percent-encodes the id so that reserved characters in it cannot split or alter the path.
        private fun eventsUrl(calendarId: String) =
            "$BASE/me/calendars/${calendarId.encodeURLPathPart()}/events"

        private fun eventUrl(eventId: String) =
            "$BASE/me/events/${eventId.encodeURLPathPart()}"

        /** The single-value extended property that stamps each event Calendite wrote. */
        const val CALENDITE_ID_PROPERTY = "String {6b3f2d1e-9c47-4a85-b1e2-7d0c5a9f3e64} Name CalenditeId"

        // The escaped dollar puts a literal $filter into the expand option, limiting the expansion
        // to the stamp property.
        private const val EXPAND_CALENDITE_ID =
            "singleValueExtendedProperties(\$filter=id eq '$CALENDITE_ID_PROPERTY')"

        // Matches events where any extended property has the stamp id and a value other than the
        // empty string.
        private const val HAS_CALENDITE_ID =
            "singleValueExtendedProperties/Any(ep: ep/id eq '$CALENDITE_ID_PROPERTY' and ep/value ne '')"

        // Sent as $top on the first request of every listing.
        private const val PAGE_SIZE = 100

        /** Upper bound on the pages fetched for one event listing. */
        private const val MAX_EVENT_PAGES = 100
    }
}
