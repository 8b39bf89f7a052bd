package com.ralrazo.ui.screens.inner_event

import com.ralrazo.data_classes.Duration
import kotlinx.datetime.LocalTime

/**
 * The inner event's draft timing: a start time and duration, with an optional anchor and offset.
 */
internal data class InnerTiming(
    val start: LocalTime,
    val duration: Duration,
    val anchor: String? = null,
    val offsetMinutes: Int? = null,
)
