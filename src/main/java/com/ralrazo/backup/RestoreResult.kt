package com.ralrazo.backup

/** Outcome of a restore attempt. */
sealed interface RestoreResult {
    data object Success : RestoreResult
    data object WrongPassword : RestoreResult
    /**
     * The reason is readable text, like the no-op controller's unsupported-platform message.
     */
    data class Failed(val reason: String) : RestoreResult
}
