package com.ralrazo.sharing.sync

/**
 * How a sync record is delivered to recipients.
 */
data class Delivery(
    val hidden: Boolean,
    val audience: Set<String>? = null,
    val othersSeeTiming: Boolean = true,
    val busyFor: Set<String>? = null
)
