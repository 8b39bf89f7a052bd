package com.ralrazo.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * The largest font size from [maxSize] down to [minSize], in whole sp, at which [text] in the
 * given family, weight and letter spacing fits on one line within [maxWidthFraction] of the
 * window's width. [minSize] when even that is too wide.
 */
@Composable
fun rememberFontSizeForScreenWidth(
    text: String,
    fontFamily: FontFamily,
    fontWeight: FontWeight,
    letterSpacing: TextUnit,
    maxWidthFraction: Float,
    minSize: TextUnit,
    maxSize: TextUnit,
): TextUnit {
    val measurer = rememberTextMeasurer()
    val windowWidth = LocalWindowInfo.current.containerSize.width
    return remember(text, fontFamily, fontWeight, letterSpacing, maxWidthFraction, minSize, maxSize, windowWidth) {
        val available = windowWidth * maxWidthFraction
        var size = maxSize.value
        while (size > minSize.value) {
            val style = TextStyle(
                fontFamily = fontFamily,
                fontWeight = fontWeight,
                fontSize = size.sp,
                letterSpacing = letterSpacing,
            )
            val width = measurer.measure(text, style, maxLines = 1, softWrap = false).size.width
            if (width <= available) break
            size -= 1f
        }
        size.coerceAtLeast(minSize.value).sp
    }
}
