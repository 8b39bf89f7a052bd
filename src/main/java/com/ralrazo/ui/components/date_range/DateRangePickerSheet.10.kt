package com.ralrazo.ui.components.date_range

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.localBodyFontFamily

// One date segment: an input field with a small uppercase caption beneath it.
@Composable
private fun DateSegment(
    value: String,
    caption: String,
    maxLength: Int,
    accent: Color,
    colors: CalendarColors,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The caption takes its body font from the enclosing composition, so it follows whatever font
    // an ancestor provides.
    val bodyFont = localBodyFontFamily.current
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The field fills the column, so the caller's modifier sets the segment width and the
        // caption centres under it.
        DateSegmentField(
            value = value,
            maxLength = maxLength,
            accent = accent,
            colors = colors,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth()
        )
        // Uppercased here, so callers may pass the caption in any case.
        Text(
            caption.uppercase(),
            fontFamily = bodyFont,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp,
            color = colors.faint
        )
    }
}
