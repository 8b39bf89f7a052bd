/*
 * Builds the title as one full-width Text from an annotated string, so both phrases wrap together
 * and the whole title is exposed as a single heading node rather than two separate texts.
 */
package com.ralrazo.applaunch

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily

/**
 * A picker sheet's title: [heading] in the text colour, then a space and [accent] in the accent
 * colour ("Open Notes With").
 */
@Composable
fun PickerSheetHeader(heading: String, accent: String, modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    Text(
        text = buildAnnotatedString {
            append(heading)
            // The space is added outside the styled span, so it keeps the base text colour and
            // only the accent words change colour.
            append(' ')
            // The span only overrides the colour; size, weight and header font still come from the
            // Text below.
            withStyle(SpanStyle(color = colors.accent)) { append(accent) }
        },
        modifier = modifier.fillMaxWidth().padding(bottom = 10.dp).semantics { heading() },
        color = colors.text,
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = LocalHeaderFontFamily.current,
    )
}
