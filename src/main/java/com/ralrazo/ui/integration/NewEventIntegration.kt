package com.ralrazo.ui.integration

import kotlinx.datetime.LocalDate

/**
 * Integration helpers for the NewEvent screen.
 */

/**
 * Validate the NewEvent form before processing.
 * 
 * Checks that the title and recurrence description are filled in
 * and that the end date is not before the start date.
 */
fun validateEventForm(
    title: String,
    startDate: LocalDate,
    endDate: LocalDate?,
    nlRecurrence: String
): Result<Unit> {
    // Checks run in order and only the first failure is returned, so a blank title hides a blank
    // rule.
    return when {
        title.isBlank() ->
            Result.failure(Exception(ErrorMessages.NO_TITLE))

        nlRecurrence.isBlank() ->
            Result.failure(Exception(ErrorMessages.EMPTY_RULE))

        // A null end date is never rejected, and an end date equal to the start passes.
        endDate != null && endDate < startDate ->
            Result.failure(Exception(ErrorMessages.INVALID_DATES))

        else -> Result.success(Unit)
    }
}

/**
 * Log a recurrence parsing result for debugging.
 */
fun logRecurrenceValidation(
    nlInput: String,
    parsedDsl: String?,
    isValid: Boolean,
    errorMessage: String? = null
) {
    val log = RecurrenceValidationLog(
        nlInput = nlInput,
        parsedDsl = parsedDsl ?: "",
        isValid = isValid,
        errorMessage = errorMessage
    )

    // Print to console/logs
    println("[RecurrenceValidation] $log")
}
