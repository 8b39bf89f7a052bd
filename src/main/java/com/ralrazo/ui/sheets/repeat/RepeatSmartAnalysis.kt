/*
 * Analyses the sheet's smart input off the main thread, turning it into a DSL string, then a plain
 * description and manual rows, and publishes them through onStateChange, re-reading latestState at
 * each update rather than holding one snapshot.
 */
package com.ralrazo.ui.sheets.repeat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runSmartAnalysis(
    onStateChange: (RepeatSheetState) -> Unit,
    onAnalyse: (String) -> String,
    latestState: State<RepeatSheetState>,
    onRuleToNl: (String) -> String,
    availableCategories: List<String>,
    analysing: MutableState<Boolean>,
) {
    try {
        val dsl = withContext(Dispatchers.Default) { onAnalyse(latestState.value.smartInput) }
        // A blank result counts as a failure: the error flag is set and any earlier DSL is
        // cleared.
        if (dsl.isBlank()) {
            onStateChange(
                latestState.value.copy(
                    smartError = true,
                    smartDsl = "",
                ),
            )
            return
        }
        val plain = withContext(Dispatchers.Default) { onRuleToNl(dsl) }
        val rows = withContext(Dispatchers.Default) {
            manualRowsFor(dsl, onRuleToNl, availableCategories)
        }
        onStateChange(
            latestState.value.withAnalysedSmartRule(
                dsl = dsl,
                plain = plain,
                manualRows = rows,
            ),
        )
    } finally {
        // This runs on return, on failure and on cancellation, so the analysing flag is always
        // reset.
        analysing.value = false
    }
}
