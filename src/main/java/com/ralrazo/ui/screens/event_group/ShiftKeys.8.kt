/*
 * Holds two private composables: one lays a canvas over its parent box and hands the drawing to
 * dashedOutlineDraw, and one builds a 40 dp outlined button whose border uses the calendar accent
 * colour and whose content comes from stepButtonContent.
 */
package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

@Composable
private fun BoxScope.DashedOutline(colour: Color, width: Dp) {
    // matchParentSize, available through the BoxScope receiver, sizes the canvas to the enclosing
    // Box without changing how the Box measures itself.
    Canvas(
        modifier = Modifier.matchParentSize(),
        onDraw = remember(colour, width) { { dashedOutlineDraw(width, colour, this) } },
    )
}

@Composable
private fun StepButton(label: String, leading: Boolean, onClick: () -> Unit, modifier: Modifier) {
    // Colours and font come from composition locals, so the button follows whatever the nearest
    // providers above it supply.
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    OutlinedButton(
        onClick = onClick, modifier = modifier.height(40.dp),
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.5.dp, colors.accent),
    ) { stepButtonContent(leading, colors, label, bodyFont, this) }
}
