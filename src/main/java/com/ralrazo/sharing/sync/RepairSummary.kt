package com.ralrazo.sharing.sync

/**
 * The outcome of repairing sync state: how many events were published again
 * and how many were deleted.
 */
data class RepairSummary(
    val published: Int,
    val deleted: Int,
)
