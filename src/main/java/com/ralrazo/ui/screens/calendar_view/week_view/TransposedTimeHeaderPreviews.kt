package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.runtime.Composable
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import org.jetbrains.compose.ui.tooling.preview.Preview

@Preview
@Composable
private fun TransposedTimeHeaderPreview() {
    // nowHour is a plain Float here (hours along the axis), unlike the Dp sizes passed to SpillLabel.
    TransposedTimeHeader(
        colors = localCalendarColors.current,
        inter = localBodyFontFamily.current,
        nowHour = 13.5f,
    )
}
