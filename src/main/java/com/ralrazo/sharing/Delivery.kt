package com.ralrazo.sharing

/**
 * Delivery progress marks: how far commands have been sent and collected, and when a
 * delivery failed.
 */
data class Delivery(
    val sentThrough: Long = 0,
    val collectedThrough: Long = 0,
    val failedAt: Long = 0,
)
