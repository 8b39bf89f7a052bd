/*
 * Adapts the code dialog's submit step to a no-argument function that reads the shared code and
 * error states each time it runs.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState

internal class AlphaCodeDialogSubmit(
    private val onUnlock: (String) -> Boolean,
    private val code: MutableState<String>,
    private val error: MutableState<String>,
) : Function0<Unit> {
    override fun invoke(): Unit = submit(
        onUnlock = onUnlock,
        code = code,
        error = error,
    )
}

/** Tries [code]; a wrong one empties the field and says so. */
private fun submit(
    onUnlock: (String) -> Boolean,
    code: MutableState<String>,
    error: MutableState<String>,
) {
    // When onUnlock returns true, neither state is changed.
    if (!onUnlock(code.value)) {
        error.value = "That code is not right."
        code.value = ""
    }
}
