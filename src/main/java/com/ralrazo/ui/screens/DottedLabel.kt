package com.ralrazo.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import kotlinx.coroutines.delay

/**
 * [text] followed by one to three dots that cycle while it shows, for work in progress such as
 * "Finding your location…". Screen readers hear the text alone.
 */
@Composable
fun DottedLabel(text: String, modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    var dots by remember { mutableIntStateOf(1) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(400)
            dots = dots % 3 + 1
        }
    }
    // The dots are padded to three with blanks so the label keeps its width as they cycle.
    Text(
        text = text + ".".repeat(dots) + "\u2007".repeat(3 - dots),
        modifier = modifier.semantics { contentDescription = text },
        color = colors.accent,
        fontSize = 13.5.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
    )
}
