package com.ralrazo.alertaction

/** The devices an alarm can ring on. */
interface AlertDeviceSource {
    /**
     * Suspends, so a source can read its stores before answering.
     */
    suspend fun devices(): List<AlertDevice>
}
