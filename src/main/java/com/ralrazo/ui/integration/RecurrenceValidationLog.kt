package com.ralrazo.ui.integration

import kotlin.time.Clock

/**
 * Data class for logging recurrence validation results.
 * 
 * Used to track parsing and validation events for debugging.
 */
data class RecurrenceValidationLog(
    val nlInput: String,
    val parsedDsl: String,
    val isValid: Boolean,
    val timestamp: Long = Clock.System.now().toEpochMilliseconds(),
    val errorMessage: String? = null
)
