/*
 * Pins an event instance to a day index and float hour span.
 */
package com.ralrazo.ui.components.inputs

import com.ralrazo.models.EventInstance

data class WeekPreviewEvent(
    val dayIndex: Int,
    val startHour: Float,
    val endHour: Float,
    val instance: EventInstance
)
