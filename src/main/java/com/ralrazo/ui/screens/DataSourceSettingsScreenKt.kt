package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrazo.datasource.FeedProbe
import com.ralrazo.datasource.FeedResolver
import com.ralrazo.datasource.FeedSourceFormat
import com.ralrazo.datasource.probeFeed
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement

private suspend fun probeDataSource(
    resolver: FeedResolver,
    probeState: MutableState<ProbeState>,
    url: MutableState<String>,
    format: MutableState<FeedSourceFormat>,
    rawJson: MutableState<JsonElement?>,
    resolveState: MutableState<ResolveState>,
) {
    // Nothing changes for 500 ms, so cancelling during this pause leaves the previous result
    // shown.
    delay(500L)
    probeState.value = ProbeState.Loading
    val u = url.value.trim()
    when (val result = probeFeed(u, resolver::fetchText)) {
        is FeedProbe.Ics -> {
            // ICS needs no JSON document, so it and any resolve progress are reset.
            format.value = FeedSourceFormat.ICS
            rawJson.value = null
            resolveState.value = ResolveState.Idle
            probeState.value = ProbeState.Calendar(
                result.eventCount,
                result.sampleTitles,
                result.withinDayNotice,
            )
        }
        is FeedProbe.Json -> {
            format.value = FeedSourceFormat.JSON
            rawJson.value = result.document
            probeState.value = ProbeState.JsonDocument
        }
        is FeedProbe.Failed -> {
            // Failure keeps the previously detected format.
            rawJson.value = null
            resolveState.value = ResolveState.Idle
            probeState.value = ProbeState.Error(result.message)
        }
    }
}

private fun applyDetectedTimePattern(detected: String?, timePattern: MutableState<String>) {
    // Fills only a blank pattern; user input is never overwritten.
    if (timePattern.value.isBlank() && detected != null) timePattern.value = detected
}
