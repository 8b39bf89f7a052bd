/*
 * Runs GoogleCalendarClient against a loopback HttpServer. An HttpSend interceptor points every
 * request at that server. The server builds a key from the method, the raw path and any pageToken,
 * records the key in `asked`, and answers with whatever a test put in `answers`. Any key with no
 * answer gets a 404 with a Google-style error body. Each test fills `answers` first, then calls
 * the client, then checks the result or the order of `asked`.
 */
package com.ralrazo.calendarsync

import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.URLProtocol
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

/** The Google client's paging and write fallbacks, against a loopback server standing in for Google. */
class GoogleCalendarClientTest {

    /** What the stand-in answers, by method and path plus page token: status and body. */
    private val answers = mutableMapOf<String, Pair<Int, String>>()
    /**
     * Every key the server received, in arrival order, including keys that had no answer, so a
     * test can check which calls were made and in what sequence.
     */
    private val asked = mutableListOf<String>()

    /**
     * Port 0 lets the OS pick a free port, which the interceptor reads back from server.address. A
     * backlog of 0 means the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // One root context, so every path reaches this handler.
        createContext("/") { exchange ->
            val token = exchange.requestURI.rawQuery.orEmpty().split('&')
                .firstOrNull { it.startsWith("pageToken=") }?.substringAfter('=')
            // Example: a GET to the events path with pageToken=p2 gives "GET
            // /calendar/v3/calendars/work/events p2". The first page sends no token, so its key is
            // just method and path. The token is taken raw, so it must match the test's key as
            // sent.
            val key = "${exchange.requestMethod} ${exchange.requestURI.rawPath}" + (token?.let { " $it" } ?: "")
            // Recorded before the lookup, so a request that falls through to the 404 still shows
            // up.
            asked += key
            val (status, body) = answers[key] ?: (404 to """{"error":{"message":"Not Found"}}""")
            val bytes = body.encodeToByteArray()
            // The exact byte length is sent as Content-Length. Every body here is non-empty; with
            // HttpServer a length of 0 would mean chunked encoding instead.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            // Closing the response stream ends the exchange.
            exchange.responseBody.use { it.write(bytes) }
        }
        // Started inside the initializer, so the server is listening before the client below is
        // built.
        start()
    }

    /** Sends every request to the stand-in instead of Google. */
    private val client = GoogleCalendarClient(
        HttpClient(OkHttp).apply {
            // Only the scheme, host and port are rewritten. Path and query stay as the client
            // built them for Google, so the server's keys match the Google paths.
            plugin(HttpSend).intercept { request ->
                request.url.protocol = URLProtocol.HTTP
                request.url.host = "127.0.0.1"
                // The port the OS gave the server above.
                request.url.port = server.address.port
                execute(request)
            }
        },
    )

    /**
     * Stopping with no delay frees the port after each test.
     */
    @AfterTest
    fun stop() = server.stop(0)

    /**
     * The events path for calendar id "work", which the listing and write calls below use.
     */
    private val events = "/calendar/v3/calendars/work/events"

    /**
     * Page 1 has no token and returns p2. Page p2 returns p3. Page p3 answers 400. The listing
     * still comes back Ok with the items gathered so far, so a bad request on a later page ends
     * paging instead of failing it.
     */
    @Test
    fun eventsAreReadPageByPageAndABadRequestPageEndsTheListing() = runBlocking {
        answers["GET $events"] = 200 to """{"items":[{"id":"a"},{"id":"b"}],"nextPageToken":"p2"}"""
        answers["GET $events p2"] = 200 to """{"items":[{"id":"c"}],"nextPageToken":"p3"}"""
        answers["GET $events p3"] = 400 to """{"error":{"message":"Bad Request"}}"""

        val listed = assertIs<RemoteApiResult.Ok<List<kotlinx.serialization.json.JsonObject>>>(
            client.listEvents("token", "work", "2025-01-01T00:00:00Z", "2026-01-01T00:00:00Z"),
        )

        // Ids come out in page order: a and b from page one, then c.
        assertEquals(listOf("a", "b", "c"), listed.value.map { it["id"]!!.jsonPrimitive.content })
    }

    /**
     * For the calendar list, a 400 becomes Failed carrying Google's error.message with badRequest
     * set, and a 401 becomes Unauthorised.
     */
    @Test
    fun aBadRequestFailsACalendarListingAndARefusalIsUnauthorised() = runBlocking {
        answers["GET /calendar/v3/users/me/calendarList"] = 400 to """{"error":{"message":"Invalid value"}}"""
        assertEquals(
            RemoteApiResult.Failed("Invalid value", badRequest = true),
            client.listCalendars("token"),
        )

        // Overwriting the same key changes the answer for the next call.
        answers["GET /calendar/v3/users/me/calendarList"] = 401 to """{"error":{"message":"Invalid Credentials"}}"""
        assertEquals(RemoteApiResult.Unauthorised, client.listCalendars("token"))
    }

    /**
     * Only POST is answered, so the PUT to .../events/e1 gets the default 404. The client then
     * creates the event with a POST, and the result is Ok(Unit) even though the POST returns an
     * id.
     */
    @Test
    fun anEventMissingAtGoogleIsCreatedInsteadOfReplaced() = runBlocking {
        answers["POST $events"] = 200 to """{"id":"e1"}"""

        val result = client.putEvent("token", "work", "e1", buildJsonObject { })

        assertEquals(RemoteApiResult.Ok(Unit), result)
        // The order shows the replace is tried first and the create follows it.
        assertEquals(listOf("PUT $events/e1", "POST $events"), asked)
    }
}
