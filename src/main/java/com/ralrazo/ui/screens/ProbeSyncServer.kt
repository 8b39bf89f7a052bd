package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrazo.sharing.relay.RelayProbe

/**
 * Probe [tested] with [probeUrl] and record the outcome in [probeState]. A
 * successful probe is also reported to [SyncServerDraft.testSucceeded].
 */
internal suspend fun probeSyncServer(
    probeUrl: suspend (String) -> Result<Pair<String, Long>>,
    tested: String,
    draft: SyncServerDraft,
    probeState: MutableState<RelayProbe>
) {
    // On success the draft may save before the state shows Reachable. A failure with no message
    // falls back to fixed text.
    probeUrl(tested).fold(
        onSuccess = { (version, rttMillis) ->
            draft.testSucceeded(tested)
            probeState.value = RelayProbe.Reachable(version, rttMillis)
        },
        onFailure = { e ->
            probeState.value = RelayProbe.Unreachable(e.message ?: "could not reach it")
        }
    )
}
