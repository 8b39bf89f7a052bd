package com.ralrazo.logger.stream

import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import dev.diagnostics.LogRecord
import dev.diagnostics.stream.LogStreamProtocol
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.ServerSocket
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.isClosed
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.writeStringUtf8
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Serves the log stream protocol on a local TCP port: each consumer gets a hello
 * line, any schema and snapshot lines, a catch-up of recent records, a live
 * marker and then the live tail.
 *
 * @param recentRecords supplies up to the given number of recent records for the catch-up.
 * @param live the live record source merged into the tail.
 * @param deviceName the device name sent in the hello line.
 * @param deviceCode the device code sent in the hello line.
 * @param appName the app name sent in the hello line.
 * @param historySinceEpochMillis where the catch-up begins; older records are skipped.
 * @param advertise publishes the bound port; returns the function that withdraws it.
 * @param schemaLines lines sent right after the hello.
 * @param snapshotLines lines sent after [schemaLines] and before the catch-up.
 * @param extraLines an optional second live source of ready-made lines.
 * @param preferredPort the port to try first; a taken port falls back to a dynamic one.
 * @param bindAddress the address to listen on; every interface by default.
 */
class LogStreamServer(
    private val recentRecords: suspend (limit: Int) -> List<LogRecord>,
    private val live: SharedFlow<LogRecord>,
    private val deviceName: String,
    private val deviceCode: String,
    private val appName: String = PHONE_APP_NAME,
    private val historySinceEpochMillis: () -> Long,
    private val advertise: (port: Int) -> () -> Unit,
    private val schemaLines: () -> List<String> = { emptyList() },
    private val snapshotLines: suspend () -> List<String> = { emptyList() },
    private val extraLines: Flow<String>? = null,
    private val preferredPort: Int = PREFERRED_PORT,
    private val bindAddress: String = ANY_ADDRESS,
) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var selectorManager: SelectorManager? = null
    private var serverSocket: ServerSocket? = null
    private var stopAdvertising: (() -> Unit)? = null

    private val _status = MutableStateFlow<LogStreamStatus>(LogStreamStatus.Off)

    /** The observable lifecycle state. */
    val status: StateFlow<LogStreamStatus> = _status

    /** Binds the port and starts advertising, unless already running or starting. */
    fun start() {
        if (_status.value is LogStreamStatus.Active || _status.value is LogStreamStatus.Starting) return
        _status.value = LogStreamStatus.Starting
        runCatching { serverSocket?.close() }
        runCatching { selectorManager?.close() }

        scope.launch {
            val selector = try {
                SelectorManager(Dispatchers.IO).also { selectorManager = it }
            } catch (failure: Throwable) {
                _status.value = LogStreamStatus.Failed(failure.message ?: "no selector")
                return@launch
            }
            val bound = try {
                aSocket(selector).tcp().bind(InetSocketAddress(bindAddress, preferredPort))
            } catch (preferredFailure: Throwable) {
                Logger.warning(TAG, "Log stream: port $preferredPort is taken, using a dynamic one")
                try {
                    // Port 0: let the OS pick a free port.
                    aSocket(selector).tcp().bind(InetSocketAddress(bindAddress, 0))
                } catch (retryFailure: Throwable) {
                    _status.value = LogStreamStatus.Failed(retryFailure.message ?: "could not bind")
                    Logger.error(TAG, "Log stream: could not bind a server socket", null, retryFailure)
                    return@launch
                }
            }
            serverSocket = bound

            val port = (bound.localAddress as InetSocketAddress).port
            stopAdvertising = advertise(port)
            if (!_status.compareAndSet(LogStreamStatus.Starting, LogStreamStatus.Active(port))) {
                // stop() ran while binding; withdraw and close what was just opened.
                stopAdvertising?.invoke()
                stopAdvertising = null
                runCatching { bound.close() }
                runCatching { selector.close() }
                return@launch
            }
            Logger.debug(TAG, "Log stream: listening on port $port")

            while (true) {
                val client = acceptNext(bound) ?: break
                launch { serve(client) }
            }

            // The accept loop ended on its own, not because stop() closed us.
            // Compare-and-set, so an Off that stop() writes meanwhile is never overwritten.
            val active = _status.value
            if (active is LogStreamStatus.Active) {
                _status.compareAndSet(active, LogStreamStatus.Failed("stopped accepting connections"))
            }
        }
    }

    /**
     * The next connection, retrying through transient accept failures.
     * Null means the server is closed or the failures persisted; a closed server
     * never retries.
     */
    private suspend fun acceptNext(bound: ServerSocket): Socket? {
        var consecutiveFailures = 0
        while (consecutiveFailures < MAX_ACCEPT_FAILURES) {
            try {
                return bound.accept()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Throwable) {
                if (bound.isClosed) return null
                consecutiveFailures++
                Logger.warning(
                    TAG,
                    "Log stream: could not accept a connection ($consecutiveFailures)",
                    null,
                    failure,
                )
            }
        }
        Logger.error(TAG, "Log stream: gave up after $MAX_ACCEPT_FAILURES failed accepts in a row")
        return null
    }

    /** Withdraws the advertisement and closes the socket. Safe to call when off. */
    fun stop() {
        stopAdvertising?.invoke()
        stopAdvertising = null
        runCatching { serverSocket?.close() }
        runCatching { selectorManager?.close() }
        serverSocket = null
        selectorManager = null
        scope.coroutineContext.cancelChildren()
        _status.value = LogStreamStatus.Off
        Logger.debug(TAG, "Log stream: stopped")
    }

    /**
     * Serves one connected consumer: hello → schema → snapshot → catch-up → live
     * marker → live tail. The catch-up holds the records since
     * [historySinceEpochMillis], oldest first.
     *
     * Live records are collected from before the catch-up is read; only those
     * with an id above the newest catch-up id are sent, so records logged during
     * the catch-up are not lost and not repeated.
     */
    private suspend fun serve(client: io.ktor.network.sockets.Socket) {
        Logger.debug(TAG, "Log stream: a consumer connected")
        val finished = runCatching {
            val out = client.openWriteChannel(autoFlush = true)
            coroutineScope {
                // One writer, up to two producers: the flow collectors funnel into
                // the outbox, and this loop is its only consumer, so socket writes
                // stay ordered. DROP_OLDEST keeps a slow consumer from
                // back-pressuring the producers.
                val outbox = Channel<Outgoing>(OUTBOX_CAPACITY, BufferOverflow.DROP_OLDEST)
                val collectors = listOfNotNull(
                    launch(start = CoroutineStart.UNDISPATCHED) {
                        live.collect { outbox.send(Outgoing.Record(it)) }
                    },
                    extraLines?.let { frames ->
                        launch(start = CoroutineStart.UNDISPATCHED) {
                            frames.collect { outbox.send(Outgoing.Raw(it)) }
                        }
                    },
                )
                out.writeStringUtf8(
                    LogStreamProtocol.helloLine(appName, deviceName, deviceCode),
                )

                for (schemaLine in schemaLines()) {
                    out.writeStringUtf8(schemaLine)
                }
                for (snapshotLine in snapshotLines()) {
                    out.writeStringUtf8(snapshotLine)
                }

                // Present the catch-up oldest-first inside the window this session saw.
                val catchUp = recentRecords(HISTORY_LIMIT)
                    .filter { it.timestamp >= historySinceEpochMillis() }
                    .sortedWith(compareBy({ it.timestamp }, { it.id }))
                for (record in catchUp) {
                    out.writeStringUtf8(LogStreamProtocol.recordLine(record))
                }
                out.writeStringUtf8(LogStreamProtocol.liveLine())

                // The newest id already sent in the catch-up; live records up to it are skipped.
                var lastSentId = catchUp.maxOfOrNull { it.id } ?: 0L
                try {
                    for (item in outbox) {
                        when (item) {
                            is Outgoing.Record -> if (item.record.id > lastSentId) {
                                lastSentId = item.record.id
                                out.writeStringUtf8(LogStreamProtocol.recordLine(item.record))
                            }

                            is Outgoing.Raw -> out.writeStringUtf8(item.line)
                        }
                    }
                } finally {
                    collectors.forEach { it.cancel() }
                }
            }
        }
        runCatching { client.close() }

        val failure = finished.exceptionOrNull()
        if (failure == null || failure is CancellationException) {
            Logger.debug(TAG, "Log stream: a consumer disconnected")
        } else {
            Logger.warning(TAG, "Log stream: a consumer's connection ended early", null, failure)
        }
    }

    /** What the writer loop pulls off the outbox: a record, or a raw line. */
    private sealed interface Outgoing {
        data class Record(val record: LogRecord) : Outgoing
        data class Raw(val line: String) : Outgoing
    }

    companion object {
        private val TAG = LogTags.LOG_STREAM

        /**
         * Per-consumer buffer: a consumer slower than this drops its oldest
         * queued lines.
         */
        private const val OUTBOX_CAPACITY = 512

        /** Consecutive `accept()` failures tolerated before the accept loop gives up. */
        private const val MAX_ACCEPT_FAILURES = 5

        /** The most records asked for in the catch-up. */
        private const val HISTORY_LIMIT = 500

        /** Every interface: the address a server listens on unless told otherwise. */
        const val ANY_ADDRESS = "0.0.0.0"

        /** The port every server tries first. */
        const val PREFERRED_PORT = 9977

        /** The default app name sent in the hello line. */
        const val PHONE_APP_NAME = "calendite"
    }
}
