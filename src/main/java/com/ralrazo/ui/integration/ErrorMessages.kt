package com.ralrazo.ui.integration

/**
 * Standard error messages for recurrence validation UI.
 * 
 * These messages are shown to users when validation fails.
 */
object ErrorMessages {
    const val INVALID_DSL = "The recurrence rule couldn't be understood. Try rewording it."
    const val MODEL_OFFLINE = "Language model not loaded. Check storage permissions."
    const val EMPTY_RULE = "Please describe when the event should repeat."
    /**
     * Returned only when the end date falls before the start date; equal dates pass.
     */
    const val INVALID_DATES = "Start date must be before end date."
    const val NO_TITLE = "Please enter an event title."
}
