package com.ralrazo.logger.viewer

import com.ralrazo.logger.RuleEngineTrace
import com.ralrazo.logger.stream.LogStreamStatus
import dev.diagnostics.LogQuery
import dev.diagnostics.LogRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A host for the on-screen log viewer: supplies the data providers and the share action.
 */
interface LogsViewerHost {
    /** Live records for [query]. */
    fun observe(query: LogQuery): Flow<List<LogRecord>>

    /** Extra filterTag values to surface in the viewer's TAG dropdown, or null. */
    suspend fun knownFilterTags(): List<String>?

    /** Permanently deletes every record. */
    suspend fun clearAll()

    /** Hands captured text to the OS share sheet. */
    fun shareText(text: String)

    /**
     * Adapts the app shell for the on-screen log viewer's landscape table. Compose cannot change
     * the Activity orientation or system bars itself, so the host does it based on [wanted].
     */
    fun requestLandscape(wanted: Boolean)

    /**
     * Live realtime-link status for the streamer. The default is a [LogStreamStatus.Off] flow so
     * hosts that don't wire the streamer compile and simply show no status.
     */
    val logStreamStatus: StateFlow<LogStreamStatus> get() = MutableStateFlow(LogStreamStatus.Off)

    /** App-wide realtime-link toggle. No-op default so hosts that don't wire the streamer compile. */
    fun setLogStreaming(enabled: Boolean) {}

    /** This device's streaming code, or null when the host doesn't wire the streamer. */
    val logStreamDeviceCode: String? get() = null

    /** App-wide switch for [RuleEngineTrace], read and written through its process-wide `on` flag. */
    var ruleEngineTrace: Boolean
        get() = RuleEngineTrace.on
        set(on) {
            // Writes the shared process-wide flag, so every host and every caller in the process
            // see the change, not just this viewer.
            RuleEngineTrace.on = on
        }
}
