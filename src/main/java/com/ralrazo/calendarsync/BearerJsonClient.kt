package com.ralrazo.calendarsync

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The part of a provider client that is the same for every provider: an
 * authorised JSON request, following a paginated listing by its cursor, and
 * reading the error text out of a response body.
 *
 * Provider-specific *shapes* — which field carries the cursor, which header
 * carries the `If-Match` — stay in the provider classes.
 */
abstract class BearerJsonClient(
    private val http: HttpClient,
    /** Used only in the text shown to the person. */
    private val providerName: String,
) {
    protected companion object {
        /** Upper bound on the pages read for one listing. */
        const val MAX_PAGES = 20
    }

    /** One listing page, reduced to the only thing every provider has in common. */
    protected data class Page(
        /** The raw provider objects, exactly as they were read off the wire. */
        val items: List<JsonObject>,
        /** The cursor for the next page, or null at the end. */
        val next: String?,
    )

    /**
     * Run an authorised request against [url] and hand back the raw response.
     *
     * Nothing here throws for a 4xx/5xx: the status is the answer. A delete
     * answered with `410 Gone` counts as success, since the event is already
     * removed. A request that cannot be made at all comes back as a failure.
     */
    protected suspend fun call(
        method: HttpMethod,
        url: String,
        accessToken: String,
        body: JsonObject? = null,
        configure: HttpRequestBuilder.() -> Unit = {},
    ): RemoteApiResult<String> = try {
        val response = http.request {
            url(url)
            this.method = method
            bearerAuth(accessToken)
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body.toString())
            }
            // Runs last, so a provider's configure can override the method, auth header or content
            // type set above.
            configure()
        }
        // Read before the status is checked, so a failed response's body can still give reasonFrom
        // its message.
        val responseText = response.bodyAsText()
        when {
            response.status.isSuccess() -> RemoteApiResult.Ok(responseText)
            // Only for Delete; a 410 on any other method falls through to Failed.
            method == HttpMethod.Delete && response.status == HttpStatusCode.Gone ->
                RemoteApiResult.Ok(responseText)
            // A 401 becomes Unauthorised whatever its body says.
            response.status == HttpStatusCode.Unauthorized -> RemoteApiResult.Unauthorised
            else -> RemoteApiResult.Failed(
                reason = reasonFrom(responseText) ?: "$providerName answered ${response.status.value}.",
                notFound = response.status == HttpStatusCode.NotFound,
                badRequest = response.status == HttpStatusCode.BadRequest,
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A request that throws, such as one to an unreachable host, becomes Failed with the
        // exception's own message when it has one.
        RemoteApiResult.Failed(e.message ?: "Could not reach $providerName.")
    }

    /**
     * Run [fetch] from the first page to the last and hand back everything it
     * gave you — or say that that could not be done.
     *
     * Termination is by the provider's own word (a missing or blank cursor),
     * never by result count. [readPage] returning null — a page that could not
     * be read — fails the listing.
     *
     * With [truncatedIsFailure], a listing that still has a cursor after
     * [maxPages] pages fails instead of returning the pages read so far.
     *
     * With [tolerateBadRequest], a page the provider answers with Bad Request ends the
     * listing with the pages read so far instead of failing it.
     */
    protected suspend fun collectPages(
        fetch: suspend (pageToken: String?) -> RemoteApiResult<String>,
        parse: (body: String) -> Page?,
        maxPages: Int = MAX_PAGES,
        truncatedIsFailure: Boolean = false,
        tolerateBadRequest: Boolean = false,
    ): RemoteApiResult<List<JsonObject>> {
        val items = ArrayList<JsonObject>()
        var pageToken: String? = null
        var pages = 0
        while (true) {
            // The first call gets a null token; each later call gets the previous page's cursor.
            when (val response = fetch(pageToken)) {
                is RemoteApiResult.Ok -> {
                    val page = parse(response.value)
                        ?: return RemoteApiResult.Failed(unreadable)
                    items += page.items
                    pages++

                    pageToken = page.next?.takeIf { it.isNotBlank() } ?: return RemoteApiResult.Ok(items)
                    // Counted after the page is added: with maxPages 20, a twentieth page that
                    // still has a cursor stops here, holding twenty pages of items.
                    if (pages >= maxPages) {
                        if (truncatedIsFailure) {
                            return RemoteApiResult.Failed(
                                reason = "$providerName listed more than $pages pages; nothing was read.",
                            )
                        }
                        // The pages that were read are returned whole.
                        return RemoteApiResult.Ok(items)
                    }
                }
                RemoteApiResult.Unauthorised -> return RemoteApiResult.Unauthorised
                is RemoteApiResult.Failed ->
                    return if (tolerateBadRequest && response.badRequest) RemoteApiResult.Ok(items) else response
            }
        }
    }

    /** Collapse a result that carried a body down to "it succeeded". For writes. */
    protected fun withoutBody(result: RemoteApiResult<String>): RemoteApiResult<Unit> = when (result) {
        is RemoteApiResult.Ok -> RemoteApiResult.Ok(Unit)
        RemoteApiResult.Unauthorised -> RemoteApiResult.Unauthorised
        is RemoteApiResult.Failed -> result
    }

    /**
     * The error text from a body shaped `{"error": {"message": ...}}`, or null
     * when the body has no such field or is not JSON.
     */
    protected fun reasonFrom(body: String): String? = runCatching {
        // A body that is not JSON or not an object, or an error that is not an object, makes a
        // call throw; runCatching turns that into null.
        Json.parseToJsonElement(body).jsonObject["error"]
            ?.jsonObject?.get("message")
            ?.jsonPrimitive?.contentOrNull
    }.getOrNull()

    /**
     * A field the provider says is there, or null — a field *absent* and a field
     * present-but-empty are the same thing to the caller.
     */
    protected fun stringFrom(body: String, key: String): String? = runCatching {
        // A JSON null gives null through contentOrNull; a blank string becomes null after.
        Json.parseToJsonElement(body).jsonObject[key]?.jsonPrimitive?.contentOrNull
    }.getOrNull()?.takeIf { it.isNotBlank() }

    protected val unreadable: String
        get() = "$providerName's answer was not readable."
}
