/*
 * Renders a centred 26sp heading for a wizard step in which one middle fragment is drawn in the
 * accent colour with an underline. The three strings are joined in the order prefix, underlined,
 * suffix into a single AnnotatedString, so they wrap together as one paragraph rather than as
 * separate texts.
 */
package com.ralrazo.ui.screens.setup_wizard.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors

/**
 * Rich heading composed from an [AnnotatedString]: [prefix] and [suffix] in the default text colour,
 * [underlined] in the accent colour with an underline.
 */
@Composable
fun StepHeading(
    prefix: String,
    underlined: String,
    suffix: String,
    colors: CalendarColors,
    headerFont: FontFamily
) {
    // Any part may be empty; for example, an empty underlined string gives a plain heading.
    val annotated = buildAnnotatedString {
        append(prefix)
        // The span overrides only colour and decoration, so size, weight and font still come from
        // the Text below.
        withStyle(
            SpanStyle(
                color = colors.accent,
                textDecoration = TextDecoration.Underline
            )
        ) { append(underlined) }
        append(suffix)
    }
    // This color applies only to characters without a span colour, meaning the prefix and suffix.
    Text(
        text = annotated,
        modifier = Modifier.fillMaxWidth(),
        color = colors.text,
        fontSize = 26.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = headerFont,
        textAlign = TextAlign.Center,
        lineHeight = 32.sp
    )
}
