/*
 * Draws a rounded accent button with a plus icon and the label "New Event", pinned to the
 * bottom-end corner of the enclosing Box. The caller controls visibility and the click action. The
 * button fades and scales in or out as visible changes, and sits above bottomInset.
 */
package com.ralrazo.ui.screens.calendar_view

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.clickable

/**
 * Must be called in a BoxScope because align(Alignment.BottomEnd) needs it. bottomInset gets an
 * extra 12dp gap, so an inset of 56dp puts the button 68dp above the Box's bottom edge.
 */
@Composable
fun BoxScope.NewEventOnDayButton(
    visible: Boolean,
    colors: CalendarColors,
    inter: FontFamily,
    bottomInset: Dp,
    onClick: () -> Unit,
) {
    // Both transitions pair a fade with a scale between 92% and full size, so the button grows
    // slightly on entry and shrinks on exit.
    AnimatedVisibility(
        visible = visible,
        modifier =
            Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 14.dp, bottom = (bottomInset + 12.dp)),
        enter = fadeIn() + scaleIn(initialScale = 0.92f),
        exit = fadeOut() + scaleOut(targetScale = 0.92f),
    ) {
        // Modifier order matters. clip precedes background so the fill takes the 20dp rounded
        // shape. clickable precedes padding so the padded area around the icon and label also
        // takes taps.
        Row(
            modifier =
                Modifier
                    .helpTopic("month.new-on-day")
                    .clip(RoundedCornerShape(20.dp))
                    .background(colors.accent)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 15.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Plus sign drawn as two crossing strokes
            Canvas(modifier = Modifier.size(15.dp)) {
                val stroke = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round)
                // Half the width is both the vertical line's x and the horizontal line's y, which
                // works because the canvas is square. Lines span 16% to 84%, about 2.4dp to
                // 12.6dp, and round caps add 1.1dp at each end.
                val c = size.width / 2f
                drawLine(
                    color = colors.onAccent,
                    start = Offset(c, size.height * 0.16f),
                    end = Offset(c, size.height * 0.84f),
                    strokeWidth = stroke.width,
                    cap = stroke.cap,
                )
                drawLine(
                    color = colors.onAccent,
                    start = Offset(size.width * 0.16f, c),
                    end = Offset(size.width * 0.84f, c),
                    strokeWidth = stroke.width,
                    cap = stroke.cap,
                )
            }
            Text(
                text = "New Event",
                color = colors.onAccent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
            )
        }
    }
}
