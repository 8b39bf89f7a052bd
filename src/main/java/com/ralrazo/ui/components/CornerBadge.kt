package com.ralrazo.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp

/**
 * Lays the badge out at its own size, shifted right by half its width and vertically
 * centred on a line [drop] below the top edge.
 */
fun Modifier.centredOnTopEnd(drop: Dp): Modifier = layout { measurable, constraints ->
    val badge = measurable.measure(constraints)
    layout(badge.width, badge.height) {
        // With a 20px-tall badge and an 8px drop, y = 8 - 10 = -2, so it pokes above the top.
        badge.place(x = badge.width / 2, y = drop.roundToPx() - badge.height / 2)
    }
}
