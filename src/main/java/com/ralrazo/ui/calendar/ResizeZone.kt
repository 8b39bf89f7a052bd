/*
 * Holds an event instance, a resize edge and a bounding rectangle together.
 */
package com.ralrazo.ui.calendar

import androidx.compose.ui.geometry.Rect
import com.ralrazo.models.EventInstance

data class ResizeZone(
    val instance: EventInstance,
    val edge: ResizeEdge,
    val bounds: Rect
)
