package com.ralrazo.sharing.relay

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.future.await

/**
 * The relay's mailbox protocol over HTTP: `PUT`, `GET` (with `?wait=` milliseconds to wait for
 * the slot to fill) and `DELETE` on `/v1/box/<box>/<slot>`, and `DELETE /v1/box/<box>` to clear
 * a box.
 */
internal class RelayHttp(baseUrl: String) {
    private val base = baseUrl.trimEnd('/')
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build()

    suspend fun put(box: String, slot: String, value: ByteArray) {
        val request = HttpRequest.newBuilder(uri(box, slot)).PUT(HttpRequest.BodyPublishers.ofByteArray(value)).build()
        expect(send(request), 200, 204)
    }

    /** The slot's bytes, waiting up to [wait] for them; null when it stays empty. */
    suspend fun get(box: String, slot: String, wait: Duration = Duration.ZERO): ByteArray? {
        val started = TimeSource.Monotonic.markNow()
        while (true) {
            val left = wait - started.elapsedNow()
            // The relay holds one request for at most LONG_POLL; longer waits ask again.
            val now = left.coerceIn(Duration.ZERO, LONG_POLL)
            val request = HttpRequest.newBuilder(URI("${uri(box, slot)}?wait=${now.inWholeMilliseconds}")).GET().build()
            val response = send(request)
            when (response.statusCode()) {
                200 -> return response.body()
                404 -> if (left <= Duration.ZERO) return null
                else -> expect(response, 200)
            }
        }
    }

    suspend fun delete(box: String, slot: String? = null) {
        val target = if (slot == null) URI("$base/v1/box/${enc(box)}") else uri(box, slot)
        expect(send(HttpRequest.newBuilder(target).DELETE().build()), 200, 204, 404)
    }

    /** The relay's name and version, as its hello answers. */
    suspend fun hello(): String {
        val response = send(HttpRequest.newBuilder(URI("$base/v1/hello")).GET().build())
        expect(response, 200)
        return response.body().decodeToString().trim()
    }

    private fun uri(box: String, slot: String) = URI("$base/v1/box/${enc(box)}/${enc(slot)}")

    private fun enc(part: String) = URLEncoder.encode(part, Charsets.UTF_8)

    private suspend fun send(request: HttpRequest): HttpResponse<ByteArray> =
        try {
            http.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).await()
        } catch (e: java.io.IOException) {
            throw RelayChannelException("the relay at $base could not be reached: ${e.message}", e)
        }

    private fun expect(response: HttpResponse<ByteArray>, vararg ok: Int) {
        if (response.statusCode() !in ok) {
            throw RelayChannelException("the relay answered ${response.statusCode()} to ${response.request().method()} ${response.request().uri().path}")
        }
    }

    private companion object {
        val CONNECT_TIMEOUT: java.time.Duration = java.time.Duration.ofSeconds(10)
        val LONG_POLL = 20.seconds
    }
}
