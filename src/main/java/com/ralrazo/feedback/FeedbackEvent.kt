package com.ralrazo.feedback

/** One event as the feedback form shows it: its id, title, owner line and strings. */
data class FeedbackEvent(val id: String, val title: String, val ownerLine: String?, val strings: List<String>)
