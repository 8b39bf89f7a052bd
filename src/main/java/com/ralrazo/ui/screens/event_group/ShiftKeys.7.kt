package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalMonoFontFamily

private val KeyShape = RoundedCornerShape(4.dp)

@Composable
private fun KeyName(name: String, colour: Color) {
    Text(
        text = name, color = colour, fontSize = 15.sp, fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current, textAlign = TextAlign.Center,
        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, lineHeight = 18.sp,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 0.dp))
}

@Composable
private fun KeyWithName(name: String, nameColour: Color, key: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp)) {
        key()
        // With softWrap off, a second line appears only where the name holds a line break.
        Text(text = name, color = nameColour, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current, textAlign = TextAlign.Center,
            maxLines = 2, softWrap = false, overflow = TextOverflow.Ellipsis, lineHeight = 14.sp)
    }
}

// A faint tint of the colour laid over the surface.
fun shiftWash(colour: Color, surface: Color): Color = colour.copy(alpha = 0.16f).compositeOver(surface)

// Black or white ink, whichever reads better on a fill of the given colour.
fun filledInk(colour: Color): Color {
    // Weights are applied to the colour's stored components as they are. Pure red gives 0.299, so
    // white ink; yellow gives 0.886, so black ink. A value of exactly 0.5 gets white.
    val luminance = 0.299f * colour.red + 0.587f * colour.green + 0.114f * colour.blue
    return if (luminance > 0.5f) Color.Black else Color.White
}

fun Modifier.pickedRing(colour: Color, gap: Color, shape: RoundedCornerShape = KeyShape): Modifier =
    drawBehind {
        val ring = 2.5.dp.toPx()
        // Only the top-start radius is read and used for all four corners.
        val corner = CornerRadius(shape.topStart.toPx(size, this))
        // The wider gap ring is drawn first and the 2dp ring over it, leaving a 0.25dp gap edge on
        // each side. Swapping the order would hide the coloured ring.
        drawRoundRect(gap, Offset.Zero, size, corner, style = Stroke(ring))
        drawRoundRect(colour, Offset.Zero, size, corner, style = Stroke(2.dp.toPx()))
    }

@Composable
private fun KeyCode(code: String, colour: Color, modifier: Modifier = Modifier) {
    Text(text = code, color = colour, fontSize = 18.sp, fontFamily = LocalMonoFontFamily.current,
        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
        modifier = modifier.padding(horizontal = 4.dp, vertical = 0.dp))
}
