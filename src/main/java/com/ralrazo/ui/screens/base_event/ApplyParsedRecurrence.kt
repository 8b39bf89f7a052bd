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
    onStateChange(state.copy(isParsingRecurrence = true, recurrenceParsed = false))
    val recurrenceDescription = state.recurrenceDescription
    val result = parseNlSafely(recurrenceDescription, onParseNl)
    // The result is built from the state captured on entry, not the parsing copy sent above.
    onStateChange(stateAfterParse(state, result))
}
