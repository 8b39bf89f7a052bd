package com.ralrazo.ui.screens.base_event

import com.ralrazo.ui.new_event.NewEventFormState

/**
 * Parses the typed `recurrenceDescription` with [onParseNl].
 *
 * The form is first marked as parsing through [onStateChange]; the
 * parse then runs via `parseNlSafely` and a second [onStateChange]
 * applies the result through `stateAfterParse`.
 */
internal suspend fun applyParsedRecurrence(
    onStateChange: (NewEventFormState) -> Unit,
    state: NewEventFormState,
    onParseNl: (String) -> String,
) {
    // Marks the form as parsing and clears the parsed flag before the parse runs.
    onStateChange(state.copy(isParsingNl = true, showParsedResult = false))
    val recurrenceDescription = state.recurrenceDescription
    val result = parseNlSafely(recurrenceDescription, onParseNl)
    // The result is built from the state captured on entry, not the parsing copy sent above.
    onStateChange(stateAfterParse(state, result))
}

/** The rule [onParseNl] makes of [description], or null when it fails or gives nothing. */
private fun parseNlSafely(description: String, onParseNl: (String) -> String): String? =
    runCatching { onParseNl(description) }.getOrNull()?.takeIf { it.isNotBlank() }

/** [state] with the parse finished: the parsed rule shown, or the parse error flagged. */
private fun stateAfterParse(state: NewEventFormState, result: String?): NewEventFormState =
    if (result == null) state.copy(isParsingNl = false, nlParseError = true, showParsedResult = false)
    else state.copy(isParsingNl = false, nlParseError = false, parsedDslRule = result, showParsedResult = true)
