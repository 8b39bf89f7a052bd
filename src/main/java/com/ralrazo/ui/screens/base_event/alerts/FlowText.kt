package com.ralrazo.ui.screens.base_event.alerts

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Text for a flowing row of labels: when it does not fit in [maxLines] at [fontSize], it is drawn
 * a half point smaller at a time, down to [minSize], and only then cut with an ellipsis. The line
 * height shrinks in step with the font.
 */
@Composable
internal fun FlowText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    minSize: TextUnit = fontSize,
    style: TextStyle = TextStyle.Default,
) {
    // Starts again from the full size whenever the text or the wanted size changes.
    var size by remember(text, fontSize) { mutableStateOf(fontSize.value) }
    val scale = size / fontSize.value
    Text(
        text,
        modifier = modifier,
        color = color,
        fontSize = size.sp,
        fontWeight = fontWeight,
        lineHeight = if (lineHeight.isSp) (lineHeight.value * scale).sp else lineHeight,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        style = style,
        onTextLayout = { result ->
            if (result.hasVisualOverflow && size > minSize.value) size = (size - 0.5f).coerceAtLeast(minSize.value)
        },
    )
}
