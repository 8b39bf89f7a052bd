// Stands in for the sharing relay server the app's pairing reaches: a loopback HTTP server of
// mailboxes (named slots per box) that the two sides of a ceremony leave frames in and wait on.
// Start it with `main` (port from the first argument, default 8790) and point the app at it with
// the system property sharing.relayUrl=http://127.0.0.1:<port>.
package relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The relay stand-in. `GET /v1/hello` names it; `PUT`, `GET` and `DELETE /v1/box/<box>/<slot>`
 * leave, read and clear a slot (a `GET` with `?wait=<ms>` waits up to that long, at most 20 s,
 * for the slot to fill); `DELETE /v1/box/<box>` clears a box. A missing slot is a 404.
 */
class RelayServer(port: Int = 0) {
    private val slots = HashMap<String, ByteArray>()
    private val lock = Object()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val pool = Executors.newCachedThreadPool { Thread(it, "relay").apply { isDaemon = true } }

    /** The port it listens on, once started. */
    val port: Int get() = server.address.port

    /** Its base URL, for the sharing.relayUrl property. */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        server.executor = pool
        server.createContext("/v1/hello") { reply(it, 200, "$NAME\n".encodeToByteArray()) }
        server.createContext("/v1/box/") { exchange ->
            runCatching { box(exchange) }.onFailure { reply(exchange, 500, (it.message ?: "error").encodeToByteArray()) }
        }
    }

    fun start(): RelayServer = apply { server.start() }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun box(exchange: HttpExchange) {
        val parts = exchange.requestURI.rawPath.removePrefix("/v1/box/").split('/')
            .map { URLDecoder.decode(it, Charsets.UTF_8) }
        if (parts.isEmpty() || parts.size > 2 || parts.any { it.isEmpty() || it.length > 200 }) {
            return reply(exchange, 400, ByteArray(0))
        }
        val box = parts[0]
        val slot = parts.getOrNull(1)
        when (exchange.requestMethod) {
            "PUT" -> {
                if (slot == null) return reply(exchange, 400, ByteArray(0))
                val body = exchange.requestBody.readNBytes(MAX_SLOT + 1)
                if (body.size > MAX_SLOT) return reply(exchange, 413, ByteArray(0))
                synchronized(lock) {
                    slots["$box/$slot"] = body
                    lock.notifyAll()
                }
                reply(exchange, 204, null)
            }
            "GET" -> {
                if (slot == null) return reply(exchange, 400, ByteArray(0))
                val wait = query(exchange, "wait")?.toLongOrNull()?.coerceIn(0, MAX_WAIT_MS) ?: 0
                val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(wait)
                val found = synchronized(lock) {
                    while (slots["$box/$slot"] == null) {
                        val left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
                        if (left <= 0) break
                        lock.wait(left)
                    }
                    slots["$box/$slot"]
                }
                if (found == null) reply(exchange, 404, ByteArray(0)) else reply(exchange, 200, found)
            }
            "DELETE" -> {
                synchronized(lock) {
                    if (slot == null) slots.keys.removeIf { it.startsWith("$box/") } else slots.remove("$box/$slot")
                }
                reply(exchange, 204, null)
            }
            else -> reply(exchange, 405, ByteArray(0))
        }
    }

    private fun query(exchange: HttpExchange, name: String): String? =
        exchange.requestURI.rawQuery?.split('&')?.map { it.split('=', limit = 2) }
            ?.firstOrNull { it[0] == name }?.getOrNull(1)

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray?) {
        exchange.sendResponseHeaders(status, if (body == null || body.isEmpty()) -1 else body.size.toLong())
        if (body != null && body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
        exchange.close()
    }

    companion object {
        const val NAME = "relay-standin 1"
        const val MAX_SLOT = 1 shl 20
        const val MAX_WAIT_MS = 20_000L
    }
}

/** Runs the relay stand-in on loopback until the process is stopped. */
fun main(args: Array<String>) {
    val server = RelayServer(args.firstOrNull()?.toIntOrNull() ?: 8790).start()
    println("Relay stand-in listening at ${server.baseUrl}")
    Thread.currentThread().join()
}
