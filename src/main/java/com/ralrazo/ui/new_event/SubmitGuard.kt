package com.ralrazo.ui.new_event

/**
 * Guards against a repeated create: only the first claim succeeds.
 */
class SubmitGuard {
    private var created = false

    /** Claims the create slot; true only for the first call. */
    fun claimCreate(): Boolean {
        // Nothing resets created, so each further create needs a new guard.
        if (created) return false
        created = true
        return true
    }
}
