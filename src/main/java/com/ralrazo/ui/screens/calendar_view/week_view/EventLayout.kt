/*
 * Bundles one EventInstance with its lane, hour span, label mode and adjacent hours; optional
 * fields default to false or null when not given.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import com.ralrazo.models.EventInstance

data class EventLayout(
    val event: EventInstance,
    val lane: Int,
    val startHour: Float,
    val endHour: Float,
    val labelMode: LabelMode,
    val prevEndHour: Float,
    val nextStartHour: Float,
    val hasOverlap: Boolean,
    val continuesBefore: Boolean = false,
    val continuesAfter: Boolean = false,
    val movedFromMinute: Int? = null,
    val movedToMinute: Int? = null,
    val stoppedAtLine: Boolean = false,
    val labelLane: Int? = null,
)
