/*
 * Renders a three-way mode switch: a rounded track whose inner width is split evenly among the
 * modes, an animated thumb box, and a row of equal-width labels on top of it. Tapping a label only
 * reports that mode through onModeChange. The pill keeps no selection of its own, so the thumb and
 * the label colours move only after the caller passes the new mode back in.
 */
package com.ralrazo.ui.components.notes

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.ui.adaptive.clickable

/** Segmented View/Edit/Markdown switch with a sliding accent-bordered thumb. */
@Composable
fun EditorModePill(
    mode: NoteEditorMode,
    colors: CalendarColors,
    inter: FontFamily,
    onModeChange: (NoteEditorMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This list fixes both the left-to-right label order and the index that places the thumb.
    val order = listOf(NoteEditorMode.VIEW, NoteEditorMode.EDIT, NoteEditorMode.MARKDOWN)
    // Every entry of order needs a label here, because getValue throws for a missing key.
    val labels = mapOf(
        NoteEditorMode.VIEW to "View",
        NoteEditorMode.EDIT to "Edit",
        NoteEditorMode.MARKDOWN to "Markdown",
    )

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface2)
            .padding(4.dp),
    ) {
        // maxWidth is measured inside the 4.dp padding, so the segments tile the content area;
        // with 300.dp of content each segment is 100.dp, and EDIT at index 1 sends the thumb to
        // 100.dp.
        val seg = maxWidth / order.size
        val offset by animateDpAsState(
            targetValue = seg * order.indexOf(mode),
            animationSpec = tween(220, easing = CubicBezierEasing(0.3f, 0.9f, 0.3f, 1f)),
            label = "modeThumb",
        )
        // Sliding surface thumb + accent ring.
        Box(
            Modifier
                .offset(x = offset)
                .width(seg)
                .height(34.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(colors.surface)
                .border(1.5.dp, colors.accent, RoundedCornerShape(9.dp)),
        )
        // The Row comes after the thumb inside the box, so the labels are drawn over it.
        Row(Modifier.fillMaxWidth()) {
            order.forEach { m ->
                val selected = m == mode
                // Each label takes the same width and 34.dp height as the thumb, so its tap area
                // lines up with the thumb position for that mode; the ripple is turned off.
                Text(
                    text = labels.getValue(m),
                    modifier = Modifier
                        .width(seg)
                        .height(34.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { onModeChange(m) }
                        .padding(top = 8.dp),
                    color = if (selected) colors.accent else colors.muted,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = inter,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
    }
}
