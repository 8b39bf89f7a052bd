package com.ralrazo.alarm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.rememberBodyFontFamily
import com.ralrazo.rememberHeaderFontFamily
import com.ralrazo.ui.util.rememberFontSizeForScreenWidth

/**
 * Emits a spacer and then a column as siblings in the caller's layout, so the gap only sits above
 * the notice inside a vertical container.
 */
@Composable
private fun RingingLateNotice(lines: com.ralrazo.alarm.LateRingLines) {
    val colors = LocalCalendarColors.current
    val bodyFont = rememberBodyFontFamily()
    Spacer(modifier = Modifier.height(12.dp))
    Column(
        modifier = Modifier.widthIn(max = LateNoticeMaxWidth),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // fillMaxWidth widens the column to LateNoticeMaxWidth, or to the available width if that
        // is narrower, and the text lines centre within that span.
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            thickness = 1.dp,
            color = colors.divider,
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = lines.sorry,
            color = colors.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            textAlign = TextAlign.Center,
        )
        Text(
            text = lines.meantFor,
            color = colors.muted,
            fontSize = 12.5.sp,
            fontFamily = bodyFont,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

@Composable
private fun RingingKindLabel(kind: String) {
    val colors = LocalCalendarColors.current
    Text(
        text = kind.uppercase(),
        color = colors.muted,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = rememberBodyFontFamily(),
        letterSpacing = 3.sp,
    )
}

@Composable
private fun RingingHeadline(title: String) {
    val colors = LocalCalendarColors.current
    val headerFont = rememberHeaderFontFamily()
    // Fits the title's font size to the screen width, between 20 and 40 sp.
    val fontSize = rememberFontSizeForScreenWidth(
        text = title,
        fontFamily = headerFont,
        fontWeight = FontWeight.Bold,
        letterSpacing = (-0.3).sp,
        maxWidthFraction = 0.9f,
        minSize = 20.sp,
        maxSize = 40.sp,
    )
    // Weight, family and letter spacing here must match the values given to the measurement above,
    // or the fitted size is measured for different glyphs and the title can wrap or overflow.
    Text(
        text = title,
        color = colors.text,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        fontFamily = headerFont,
        letterSpacing = (-0.3).sp,
        textAlign = TextAlign.Center,
    )
}
