package com.ralrazo

import androidx.compose.ui.geometry.Rect

/**
 * Anchor for creating a new event.
 *
 * [bounds] is the rectangle the create flow is anchored to.
 * [mark] shows a marker, with [markLabel] as its optional label.
 * [above] places the flow above the anchor.
 * [focusX] is an optional horizontal focus point.
 */
data class NewEventAnchor(
    val bounds: Rect,
    val mark: Boolean = false,
    val markLabel: String? = null,
    val above: Boolean = false,
    val focusX: Float? = null,
)
