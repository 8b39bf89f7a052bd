/*
 * Renders one small, muted, semibold line of text whose color and font come from the calendar's
 * composition locals.
 */
package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.dsl.RuleSegments
import com.ralrazo.dsl.SegmentStatus
import kotlinx.datetime.LocalDate
import kotlinx.datetime.number

/**
 * Private to this file. It reads its color and font family from the nearest providers of
 * LocalCalendarColors and LocalBodyFontFamily.
 */
@Composable
private fun EndLine(text: String) {
    // The 27dp start padding indents the text from the parent's leading edge. The 8dp bottom
    // padding leaves space before whatever is laid out below it.
    Text(
        text,
        Modifier.padding(start = 27.dp, bottom = 8.dp),
        color = LocalCalendarColors.current.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = LocalBodyFontFamily.current,
        letterSpacing = 0.5.sp,
    )
}
