package com.ralrazo.assistant

/**
 * Thrown when a deletion has not been confirmed. `offered` lists the scopes that can be put
 * to the user.
 */
internal class UnconfirmedDeleteException(
    val eventTitle: String,
    val offered: List<DeleteScope>,
    message: String,
) : IllegalArgumentException(message)
