package com.ralrazo

import com.ralrazo.data_classes.Duration
import kotlinx.datetime.LocalTime

/** Values a new event is prefilled with: its [startTime], its [duration]
 *  and a seed [title]. */
data class NewEventPrefill(
    val startTime: LocalTime,
    val duration: Duration,
    val title: String = "",
)
