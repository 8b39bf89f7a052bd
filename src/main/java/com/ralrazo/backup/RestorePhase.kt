package com.ralrazo.backup

/** State of the initial-restore prompt. */
enum class RestorePhase {
    /**
     * The no-op controller always reports this phase.
     */
    None,
    EncryptedPending,
}
