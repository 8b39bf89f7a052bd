package com.ralrazo.feedback

/** Holds the host that drafts feedback mail; `isAvailable` says whether one is set. */
object Feedback {
    /**
     * Null until a host is set; isAvailable reads it on every access.
     */
    var host: FeedbackHost? = null
    val isAvailable: Boolean get() = host != null
}
