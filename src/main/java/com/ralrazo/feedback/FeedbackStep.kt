/*
 * Lists three fixed steps, FORM, WHAT_IS_SENT and HIDDEN_WORDS, in declaration order.
 */
package com.ralrazo.feedback

enum class FeedbackStep {
    FORM,
    WHAT_IS_SENT,
    HIDDEN_WORDS,
}
