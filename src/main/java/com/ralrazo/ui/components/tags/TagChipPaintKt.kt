package com.ralrazo.ui.components.tags

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.ui.colours.Colour

/**
 * Remembers the [TagChipPaint] for [colour] against the enclosing [LocalCalendarThemeMode], so the
 * paint is only recomputed when the colour or theme changes.
 */
@Composable
fun rememberTagChipPaint(colour: Colour): TagChipPaint {
    val theme = LocalCalendarThemeMode.current
    // Theme is a key because the edge tone depends on it; colour alone would keep a stale edge
    // after a theme switch.
    return remember(colour, theme) { TagChipPaint.of(colour, theme) }
}

/**
 * Clips this modifier to [shape] and paints [paint]'s fill inside it, with a 1dp border in the
 * paint's edge colour when it carries one.
 */
fun Modifier.tagChip(paint: TagChipPaint, shape: Shape): Modifier {
    // Clipping first keeps anything drawn after this modifier inside the shape as well.
    val filled = clip(shape).background(paint.fill, shape)
    // Without an edge tone, no border is drawn at all.
    val edge = paint.edge ?: return filled
    // The border comes after the background, so it paints over the fill.
    return filled.border(1.dp, edge, shape)
}
