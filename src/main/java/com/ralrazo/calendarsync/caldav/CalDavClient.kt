/*
 * Discovers and lists a CalDAV account's event calendars using PROPFIND requests with basic
 * authentication. listCalendars chains three lookups, and each one passes the URL it finds to the
 * next: the logged-in principal, that principal's calendar home, then the home's children, which
 * toCalendar filters and converts. Every request goes through propfind and runCatchingRequest,
 * which turn the HTTP outcome into a CalDavResult: Ok with the body text, Unauthorised on 401, or
 * Failed with a message. The map helper transforms only Ok values, so Unauthorised or Failed from
 * any step passes through unchanged.
 */
package com.ralrazo.calendarsync.caldav

import io.ktor.client.HttpClient
import io.ktor.client.request.basicAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException

/**
 * Reads what a CalDAV server holds.
 *
 * Discovery takes three steps: ask who is logged in, ask where that person's calendars
 * live, then ask what is in that place.
 */
class CalDavClient(private val http: HttpClient) {

    /** Every calendar the account may see. */
    suspend fun listCalendars(
        serverUrl: String, username: String, password: String,
    ): CalDavResult<List<DavCalendar>> {
        // Each step returns early on anything but Ok. A 401 here therefore ends the chain before
        // the home lookup is ever sent.
        val principal = when (val r = currentUserPrincipal(serverUrl, username, password)) {
            is CalDavResult.Ok -> r.value
            is CalDavResult.Unauthorised -> return CalDavResult.Unauthorised
            is CalDavResult.Failed -> return r
        }
        val home = when (val r = calendarHomeSet(principal, username, password)) {
            is CalDavResult.Ok -> r.value
            is CalDavResult.Unauthorised -> return CalDavResult.Unauthorised
            is CalDavResult.Failed -> return r
        }
        return calendarsIn(home, username, password)
    }

    /**
     * Depth 0 asks only about the given URL. The first response with a current-user-principal href
     * wins. The return inside the lambda leaves currentUserPrincipal itself, which works because
     * map is inline.
     */
    suspend fun currentUserPrincipal(
        serverUrl: String, username: String, password: String,
    ): CalDavResult<String> =
        propfind(serverUrl, username, password, depth = "0",
            body = "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:current-user-principal/></d:prop></d:propfind>"
        ).map { xml ->
            val href = DavXml.responses(xml)
                .firstNotNullOfOrNull { response ->
                    DavXml.inner(response, "current-user-principal")?.let { DavXml.text(it, "href") }
                }
                ?: return CalDavResult.Failed("The server did not say which account this is.")
            resolve(serverUrl, href)
        }

    /**
     * Same pattern as the principal lookup, sent to the principal URL. A missing calendar-home-set
     * href becomes Failed rather than a thrown error.
     */
    suspend fun calendarHomeSet(
        principalUrl: String, username: String, password: String,
    ): CalDavResult<String> =
        propfind(principalUrl, username, password, depth = "0", body = """
            <d:propfind xmlns:d="DAV:" xmlns:c="urn:ietf:params:xml:ns:caldav">
              <d:prop><c:calendar-home-set/></d:prop>
            </d:propfind>""".trimIndent()
        ).map { xml ->
            val href = DavXml.responses(xml)
                .firstNotNullOfOrNull { response ->
                    DavXml.inner(response, "calendar-home-set")?.let { DavXml.text(it, "href") }
                }
                ?: return CalDavResult.Failed("The server did not say where its calendars are.")
            resolve(principalUrl, href)
        }

    /**
     * Depth 1 asks the home collection to present itself and its children.
     */
    suspend fun calendarsIn(
        homeUrl: String, username: String, password: String,
    ): CalDavResult<List<DavCalendar>> =
        propfind(homeUrl, username, password, depth = "1", body = """
            <d:propfind xmlns:d="DAV:" xmlns:c="urn:ietf:params:xml:ns:caldav"
                        xmlns:cs="http://calendarserver.org/ns/" xmlns:ic="http://apple.com/ns/ical/">
              <d:prop>
                <d:resourcetype/>
                <d:displayname/>
                <d:current-user-privilege-set/>
                <ic:calendar-color/>
                <c:supported-calendar-component-set/>
              </d:prop>
            </d:propfind>""".trimIndent()
        ).map { xml ->
            DavXml.responses(xml).mapNotNull { response -> toCalendar(homeUrl, response) }
        }

    /** Null for anything that is not a calendar that can hold events, or that lacks an href or a name. */
    private fun toCalendar(baseUrl: String, response: String): DavCalendar? {
        // Depth 1 also returns the home collection itself. It is kept only if it passes the same
        // checks as its children. Any failed check drops that entry silently rather than failing
        // the whole list.
        if (!DavXml.contains(response, "calendar")) return null
        if (!holdsEvents(response)) return null
        val href = DavXml.text(response, "href") ?: return null
        val name = DavXml.text(response, "displayname") ?: return null
        // Only read-only when the server lists privileges and none of write-content, write or all is
        // among them. A server that omits the privilege set is treated as writable.
        return DavCalendar(
            url = resolve(baseUrl, href),
            displayName = name,
            colourHex = DavXml.text(response, "calendar-color")?.toRgbHex(),
            readOnly = DavXml.contains(response, "current-user-privilege-set") &&
                !DavXml.contains(response, "write-content") &&
                !DavXml.contains(response, "write") &&
                !DavXml.contains(response, "all"),
        )
    }

    /** A calendar that does not list its components is taken to hold events. */
    private fun holdsEvents(response: String): Boolean {
        // A null from inner means no component set was sent, so the answer is true. A set listing
        // only VTODO gives false, and the match ignores case.
        val components = DavXml.inner(response, "supported-calendar-component-set") ?: return true
        return components.contains("VEVENT", ignoreCase = true)
    }

    /**
     * Depth is passed through as a header, so callers choose between the URL alone ("0") and the
     * URL with its children ("1").
     */
    private suspend fun propfind(
        url: String, username: String, password: String, depth: String, body: String,
    ): CalDavResult<String> = runCatchingRequest {
        http.request(url) {
            method = HttpMethod("PROPFIND")
            basicAuth(username, password)
            header("Depth", depth)
            header("Content-Type", "application/xml; charset=utf-8")
            setBody(body)
        }
    }

    private suspend fun runCatchingRequest(call: suspend () -> HttpResponse): CalDavResult<String> =
        try {
            // The 401 check must come before isSuccess, because otherwise a 401 would become a
            // generic Failed and callers could not tell bad credentials apart. For example, a 404
            // gives Failed("The server answered 404.").
            val response = call()
            when {
                response.status == HttpStatusCode.Unauthorized -> CalDavResult.Unauthorised
                !response.status.isSuccess() ->
                    CalDavResult.Failed("The server answered ${response.status.value}.")
                else -> CalDavResult.Ok(response.bodyAsText())
            }
        } catch (e: CancellationException) {
            // CancellationException is an Exception. Without this rethrow, a cancelled coroutine
            // would be reported as Failed and carry on instead of stopping.
            throw e
        } catch (e: Exception) {
            // An exception with a null message still yields a readable failure text.
            CalDavResult.Failed(e.message ?: "Could not reach the server.")
        }

    /**
     * Because this is inline, the transform lambdas in the two lookups can return Failed straight
     * from their enclosing function. Failed is returned as the same object, unchanged.
     */
    private inline fun <T, R> CalDavResult<T>.map(transform: (T) -> R): CalDavResult<R> =
        when (this) {
            is CalDavResult.Ok -> CalDavResult.Ok(transform(value))
            is CalDavResult.Unauthorised -> CalDavResult.Unauthorised
            is CalDavResult.Failed -> this
        }
}
