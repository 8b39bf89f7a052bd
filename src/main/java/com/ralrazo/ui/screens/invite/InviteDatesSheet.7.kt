/*
 * Provides a private Modifier extension that outlines a composable with a dashed rounded
 * rectangle, drawn behind its content so the content paints over the border.
 */
package com.ralrazo.ui.screens.invite

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.sharing.eventlink.PublishedEvent
import java.util.LinkedHashSet
import kotlinx.datetime.LocalDate

/** Draws a dashed rounded border behind the content. */
private fun Modifier.dashedBorder(colour: Color, radius: Float) = drawBehind {
    // With no size or offset given, the rectangle fills the whole draw area, and the stroke is
    // centred on that edge. The radius is taken in pixels, not dp. The dash pattern is 3dp on and
    // 3dp off, converted by the current density, so at density 2 each dash and gap is 6px.
    drawRoundRect(
        color = colour,
        cornerRadius = CornerRadius(radius),
        style = Stroke(
            width = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())),
        ),
    )
}
