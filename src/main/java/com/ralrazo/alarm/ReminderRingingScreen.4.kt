package com.ralrazo.alarm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.rememberBodyFontFamily
import com.ralrazo.rememberHeaderFontFamily

@Composable
private fun SheetTitle() {
    // Colors come from the nearest LocalCalendarColors provider, so the title follows the palette
    // around it.
    val colors = LocalCalendarColors.current
    val headerFont = rememberHeaderFontFamily()
    Text(
        text = buildAnnotatedString {
            append("Remind Me ")
            // The span's accent color overrides colors.text only for "Later"; "Remind Me " keeps
            // the base color.
            withStyle(
                SpanStyle(
                    color = colors.accent,
                    textDecoration = TextDecoration.Underline,
                ),
            ) {
                append("Later")
            }
        },
        color = colors.text,
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = headerFont,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun FieldLabel(label: String) {
    val colors = LocalCalendarColors.current
    val bodyFont = rememberBodyFontFamily()
    // Callers may pass labels in any case, because the text is uppercased here before it is shown.
    Text(
        text = label.uppercase(),
        modifier = Modifier.fillMaxWidth(),
        color = colors.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = bodyFont,
        letterSpacing = 1.6.sp,
    )
}
