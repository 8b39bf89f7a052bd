/*
 * Runs describeIt on the spoken phrase and sends its result to one of three caller-held targets:
 * the form callback, the hour-question state or the nothing-found state.
 */
package com.ralrazo.ui.new_event

import androidx.compose.runtime.MutableState
import com.ralrazo.data.location.Location
import kotlinx.datetime.LocalDate

/**
 * Reads [said] and routes the outcome to the matching state, then clears [isReading].
 */
private suspend fun describeAndApply(
    said: String,
    today: LocalDate,
    resolvePlace: suspend (Location) -> Location,
    onParsed: (NewEventFormState) -> Unit,
    hourToAsk: MutableState<DescribeOutcome.AskHour?>,
    nothingFoundFor: MutableState<String?>,
    isReading: MutableState<Boolean>,
) {
    when (val outcome = describeIt(text = said, today = today, resolvePlace = resolvePlace)) {
        is DescribeOutcome.Parsed -> onParsed(outcome.form)
        is DescribeOutcome.AskHour -> hourToAsk.value = outcome
        // NothingFound carries no data, so the phrase itself is stored.
        DescribeOutcome.NothingFound -> nothingFoundFor.value = said
    }
    // Cleared after whichever branch ran.
    isReading.value = false
}
