package com.ralrazo.alarm

import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTask
import com.ralrazo.models.ScheduledAlert

/**
 * An alert scheduled for [task] of [event].
 */
data class TaskRing(
    val event: EventSeries,
    val task: EventTask,
    val alert: ScheduledAlert,
)
