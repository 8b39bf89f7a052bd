package com.ralrazo.help

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily

// ─────────────────────────────────────────────────────────────────────────────
//  Ghost — the small dashed letter cluster placed beside the anchor
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun Ghost(
    letters: List<String>,
    anchor: Rect,
    before: Boolean,
    colors: CalendarColors,
) {
    val body = LocalBodyFontFamily.current
    Box(
        Modifier
            // Positions the ghost relative to the anchor's centre, on the side given by `before`.
            .layout { measurable, constraints ->
                val sx = anchor.center.x
                val sy = anchor.center.y
                // The reported size equals the measured content, so the offset moves the ghost
                // without changing its footprint.
                val p = measurable.measure(constraints)
                val qw = p.width.toFloat()
                val x = if (before) sx - qw / 2 else sx + qw / 2 - p.width.toFloat()
                // Centres the ghost on the anchor's centre: with centre (100, 50), 40px width and
                // 18px height it lands at (80, 41). The half height uses integer division, and
                // placeRelative mirrors x in right-to-left layouts.
                layout(p.width, p.height) { p.placeRelative(x.toInt(), (sy - p.height / 2).toInt()) }
            }
            .height(18.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(colors.bg)
            .dashedBorder(colors.accent)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // An empty list leaves only the padded, bordered pill.
            letters.forEach { ch -> Letter(ch, colors, body) }
        }
    }
}
