package com.ralrazo.ui.screens

/** Progress and result of probing a chosen file. */
internal sealed interface ProbeState {
    data object Idle : ProbeState

    data object Loading : ProbeState

    /** [withinDayNotice] is an optional note shown with the result. */
    data class Calendar(
        val eventCount: Int,
        val sampleTitles: List<String>,
        val withinDayNotice: String? = null,
    ) : ProbeState

    /**
     * A JSON document carries no event count or sample titles, unlike Calendar.
     */
    data object JsonDocument : ProbeState

    data class Error(val message: String) : ProbeState
}
