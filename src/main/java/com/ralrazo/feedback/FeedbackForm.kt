package com.ralrazo.feedback

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The state of the feedback form. The report is included by default and is only
 * sent with a bug.
 */
class FeedbackForm {
    var kind by mutableStateOf(FeedbackKind.BUG)
    var message by mutableStateOf("")
    var page by mutableStateOf("")
    var howLong by mutableStateOf<HowLong?>(null)
    var event by mutableStateOf<FeedbackEvent?>(null)
    var includeReport by mutableStateOf(true)
    /** Whether no mail app was found. */
    var noEmailApp by mutableStateOf(false)

    /**
     * A message of only whitespace cannot be sent.
     */
    val canSend: Boolean get() = message.isNotBlank()
    /**
     * Switching to a suggestion keeps includeReport as it was but stops the report going.
     */
    val sendsReport: Boolean get() = kind == FeedbackKind.BUG && includeReport
}
