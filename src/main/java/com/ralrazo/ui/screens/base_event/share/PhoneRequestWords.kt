package com.ralrazo.ui.screens.base_event.share

// Text shown for a phone request. detail is null when there is no extra line, canRetry offers a
// retry, and dismissLabel, when not null, labels a dismiss control.
data class PhoneRequestWords(
    val title: String,
    val detail: String?,
    val tone: Tone,
    val canRetry: Boolean = false,
    val dismissLabel: String? = null,
) {
    /**
     * Every PhoneRequestWords carries exactly one tone, since tone has no default.
     */
    enum class Tone { Working, Problem, Done }
}
