package com.ralrazo.alarm

/**
 * What one pass of arming alerts armed.
 *
 * [topUpAtMillis] — when there are more candidates than could be armed, the
 * time to wake and arm the remainder. `null` when everything fit.
 */
data class AlarmSyncResult(
    val armed: Int,
    val topUpAtMillis: Long?,
)
