package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalCalendarColors
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable

@Composable
internal fun HintBar(eventCount: Int) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(color = colors.divider)
        Spacer(Modifier.height(10.dp))
        // A count of zero or less gives an empty string, but the Text is still laid out, so the
        // bar keeps its height. For example, 1 gives "1 event · tap to preview" and 3 gives "3
        // events · tap to preview".
        val hintText = if (eventCount > 0) "$eventCount event${if (eventCount > 1) "s" else ""} · tap to preview" else ""
        Text(text = hintText, color = colors.faint, fontSize = 12.sp, fontFamily = inter)
    }
}

@Composable
internal fun ViewNavArrow(
    isLeft: Boolean,
    colors: CalendarColors,
    label: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Clip comes before border, background and clickable so that the touch ripple stays inside the
    // 36 dp circle.
    Box(
        modifier = modifier
            .size(36.dp)
            .clip(CircleShape)
            .border(2.dp, colors.muted, CircleShape)
            .background(color = Color.Transparent)
            .clickable(onClick = onClick)
            .then(if (label != null) Modifier.a11yLabel(label, Role.Button) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(10.dp, 14.dp)) {
            // The stroke width is in raw pixels, not dp, so it does not scale with screen density.
            val stroke = 2.5f
            val midY = size.height / 2f
            // The chevron's apex sits at mid-height. It is at x = 0 for a left arrow and at the
            // full width for a right arrow.
            if (isLeft) {
                val path = Path().apply {
                    moveTo(size.width, 0f)
                    lineTo(0f, midY)
                    lineTo(size.width, size.height)
                }
                drawPath(path, colors.muted, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            } else {
                val path = Path().apply {
                    moveTo(0f, 0f)
                    lineTo(size.width, midY)
                    lineTo(0f, size.height)
                }
                drawPath(path, colors.muted, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
    }
}
