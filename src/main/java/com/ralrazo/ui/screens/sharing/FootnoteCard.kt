package com.ralrazo.ui.screens.sharing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

/** A quiet note at the foot of a screen: muted small text on a tinted, rounded card. */
@Composable
fun FootnoteCard(text: String, modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(colors.surface2)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        color = colors.muted,
        fontSize = 12.sp,
        lineHeight = 17.sp,
        fontFamily = LocalBodyFontFamily.current,
    )
}
