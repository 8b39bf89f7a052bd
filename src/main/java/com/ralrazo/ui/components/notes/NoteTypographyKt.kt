/*
 * Turns NoteTypography metrics and the current theme locals into Compose text styles; each heading
 * style is the body style, bolded and scaled.
 */
@file:JvmName("NoteTypographyKt")

package com.ralrazo.ui.components.notes

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

@Composable
fun noteBodyStyle(): TextStyle = TextStyle(
    color = LocalCalendarColors.current.text,
    fontSize = NoteTypography.BodySize,
    fontFamily = LocalBodyFontFamily.current,
    lineHeight = NoteTypography.LineHeight,
)

@Composable
fun noteHeadingStyle(level: Int): TextStyle {
    // Level 2 gives 15sp × 1.5 = 22.5sp; levels outside 1..6 throw IndexOutOfBoundsException.
    val scale = NoteTypography.HeadingScale[level - 1]
    return noteBodyStyle().copy(fontSize = NoteTypography.BodySize * scale, fontWeight = FontWeight.Bold)
}
