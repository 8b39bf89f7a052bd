package com.ralrazo.assistant

import java.util.NoSuchElementException

/**
 * Thrown when no event has the given id.
 */
internal class AssistantEventNotFoundException(
    val eventId: String,
) : NoSuchElementException("No event with id '$eventId'")
