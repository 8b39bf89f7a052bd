package com.ralrazo.sharing.sync

import com.ralrazo.logger.TraceSource
import kotlin.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The sharing trace carried by the developer log stream: the steps of linking a device and
 * queueing changes (`link`), and partner events taken in (`ingested`). One JSON object a line.
 */
object SharingTrace : TraceSource {
    private const val SOURCE = "sharing"
    private const val KEPT = 100

    private val recent = ArrayDeque<String>()
    private val live = MutableSharedFlow<String>(extraBufferCapacity = 64)

    override val lines: Flow<String> = live.asSharedFlow()

    override fun schemaLines(): List<String> = listOf(
        buildJsonObject {
            put("type", "schema")
            put("source", SOURCE)
            put("kinds", buildJsonArray { add(JsonPrimitive("link")); add(JsonPrimitive("ingested")) })
        }.toString() + "\n",
    )

    /** The latest lines, so a consumer that connects late sees how the last link went. */
    override suspend fun snapshotLines(): List<String> = synchronized(recent) { recent.toList() }

    /** One step of linking a device or sending changes: [step], with the [sas] shown or a [detail]. */
    fun link(step: String, sas: String? = null, detail: String? = null) = emit(
        buildJsonObject {
            put("type", SOURCE)
            put("kind", "link")
            put("step", step)
            sas?.let { put("sas", it) }
            detail?.let { put("detail", it) }
            put("at", Clock.System.now().toEpochMilliseconds())
        }.toString(),
    )

    /** A partner's event was taken in, or [removed]. */
    fun ingested(eventId: String, removed: Boolean = false) = emit(
        buildJsonObject {
            put("type", SOURCE)
            put("kind", "ingested")
            put("event", eventId)
            if (removed) put("removed", true)
            put("at", Clock.System.now().toEpochMilliseconds())
        }.toString(),
    )

    private fun emit(json: String) {
        val line = json + "\n"
        synchronized(recent) {
            recent.addLast(line)
            while (recent.size > KEPT) recent.removeFirst()
        }
        live.tryEmit(line)
    }
}
