/*
 * Draws a shadow strip pinned to the bottom of an enclosing Box. It runs full width and fades from
 * transparent at the top to a faint tint of the theme's text color at the bottom.
 */
package com.ralrazo.ui.screens.setup_wizard.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.ralrazo.CalendarColors

/**
 * Sets the full span the gradient stretches over, so the fade gets sharper as this value shrinks.
 */
private val SHADOW_HEIGHT = 14.dp

/**
 * Works only as a BoxScope extension because it uses align. The stops are transparent at 0, text
 * color at 5% alpha at 0.55, and 20% alpha at 1.
 */
@Composable
fun BoxScope.ContentEdgeShadow(colors: CalendarColors) {
    Box(
        Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(SHADOW_HEIGHT)
            .background(
                Brush.verticalGradient(
                    colorStops = *arrayOf(
                        0f to Color.Transparent,
                        0.55f to colors.text.copy(alpha = 0.05f),
                        1f to colors.text.copy(alpha = 0.20f),
                    ),
                ),
            ),
    )
}
