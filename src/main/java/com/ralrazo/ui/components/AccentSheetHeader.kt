package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.rememberHeaderFontFamily

/**
 * Centered sheet header: a small grabber, a two-tone headline (lead +
 * underlined accent word), and a muted subtitle. The headline runs in the
 * theme's header font; the subtitle stays in the body font.
 */
@Composable
fun AccentSheetHeader(lead: String, accent: String, subtitle: String) {
    // Read during composition, so a change to the provided colours recomposes this header.
    val colors = LocalCalendarColors.current
    // In the grabber's chain, padding comes before width, so the 14dp gap sits outside the 38dp
    // bar. Clip comes before background, so the fill is rounded.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Grabber: 38dp x 4dp rounded bar in the border colour.
        Box(
            modifier = Modifier
                .padding(bottom = 14.dp)
                .width(38.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colors.border),
        )
        // Headline: lead in the text colour, accent word in the theme accent
        // with an underline.
        val headline = buildAnnotatedString {
            // No separator is inserted between the parts, so any space belongs in lead or accent:
            // lead "Plan your " and accent "week" render as "Plan your week".
            withStyle(SpanStyle(color = colors.text)) { append(lead) }
            // The spans set only colour and underline, so the Text's bold 34sp header font covers
            // both parts.
            withStyle(
                SpanStyle(
                    color = colors.accent,
                    textDecoration = TextDecoration.Underline,
                ),
            ) { append(accent) }
        }
        Text(
            headline,
            fontFamily = rememberHeaderFontFamily(),
            fontWeight = FontWeight.Bold,
            fontSize = 34.sp,
            textAlign = TextAlign.Center,
        )
        // This is the only vertical gap between headline and subtitle, since the headline carries
        // no padding.
        Spacer(Modifier.height(6.dp))
        // Subtitle in the body font.
        Text(
            subtitle,
            modifier = Modifier.padding(bottom = 16.dp),
            color = colors.muted,
            fontSize = 12.5.sp,
            lineHeight = 18.sp,
            fontFamily = LocalBodyFontFamily.current,
            textAlign = TextAlign.Center,
        )
    }
}
