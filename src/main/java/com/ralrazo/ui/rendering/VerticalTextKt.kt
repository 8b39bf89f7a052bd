/*
 * Lays content out sideways. It measures the content with width and height constraints swapped and
 * reports the swapped size. The placement offset then recentres the content, so the final rotation
 * fits it into that box.
 */
package com.ralrazo.ui.rendering

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints

fun Modifier.verticalText(degrees: Float = 90f) = layout { measurable, constraints ->
    val placeable = measurable.measure(
        Constraints(
            minWidth = 0,
            maxWidth = constraints.maxHeight,
            minHeight = 0,
            maxHeight = constraints.maxWidth,
        )
    )

    // Example: a 100x20 placeable yields a 20x100 box and is placed at (-40, 40). That puts its
    // centre at (10, 50), the box centre the rotation pivots around.
    layout(placeable.height, placeable.width) {
        placeable.place(
            -(placeable.width / 2 - placeable.height / 2),
            -(placeable.height / 2 - placeable.width / 2)
        )
    }
}.rotate(degrees)
