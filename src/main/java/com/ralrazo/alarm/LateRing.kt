package com.ralrazo.alarm

/**
 * Holds the time the alarm was due. [clock] and [phrase] are the wording the reminder screen shows
 * in late mode (the due clock, and when it rang, e.g. "21 minutes ago"); with a null [clock] the
 * screen keeps its normal bell. [onMute] and [onDismiss] are the late ring's own callbacks.
 */
data class LateRing(
    val dueAtMillis: Long,
    val clock: String? = null,
    val phrase: String? = null,
    val onMute: (() -> Unit)? = null,
    val onDismiss: (() -> Unit)? = null,
)
