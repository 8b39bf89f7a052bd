package com.ralrazo.alarm

import com.ralrazo.models.ScheduledAlert

/**
 * What to do once an armed alert has fired, per [nextAfterFiring].
 */
sealed interface NextStep {
    /**
     * The alert is still ahead of now.
     */
    data class Arm(val alert: ScheduledAlert) : NextStep
    /**
     * The alert is already past, by no more than the late limit.
     */
    data class RingLate(val alert: ScheduledAlert) : NextStep
    data object Nothing : NextStep
}
