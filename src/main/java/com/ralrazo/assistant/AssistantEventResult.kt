package com.ralrazo.assistant

/**
 * An event together with the caveats to pass on about it.
 */
data class AssistantEventResult(
    val event: AssistantEvent,
    val caveats: List<String> = emptyList(),
)
