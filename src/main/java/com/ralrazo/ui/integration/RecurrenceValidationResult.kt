package com.ralrazo.ui.integration

import kotlinx.datetime.LocalDate

/**
 * Sealed class representing the validation result for recurrence rules.
 */
sealed class RecurrenceValidationResult {
    /**
     * Successfully validated recurrence rule.
     * 
     * @property dslRule The validated DSL string
     * @property nextOccurrences Sample of upcoming occurrence dates
     * @property isValid Whether the rule is valid
     */
    data class Success(
        val dslRule: String,
        val nextOccurrences: List<LocalDate>,
        val isValid: Boolean
    ) : RecurrenceValidationResult()

    /**
     * Failed validation with error message.
     * 
     * @property message User-facing error message
     */
    data class Error(val message: String) : RecurrenceValidationResult()
}
