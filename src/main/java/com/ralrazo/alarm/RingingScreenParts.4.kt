package com.ralrazo.alarm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.rememberBodyFontFamily

// Draws one detail line: an optional uppercase chip followed by an optional
// detail text, laid out in a centred row below a spacer.
@Composable
private fun RingingDetailLine(chipLabel: String?, chipColour: Color, detail: String?) {
    val hasChip = !chipLabel.isNullOrBlank()
    val hasDetail = !detail.isNullOrBlank()
    // Returning before the spacer keeps a line with neither chip nor detail from leaving an empty
    // 12dp gap.
    if (!hasChip && !hasDetail) return
    val c = LocalCalendarColors.current
    val body = rememberBodyFontFamily()
    Spacer(Modifier.height(12.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        if (hasChip) {
            // hasChip guarantees chipLabel is non-null; a 99dp radius exceeds half the chip's
            // height, so both ends come out fully rounded.
            Text(chipLabel!!.uppercase(), modifier = Modifier.clip(RoundedCornerShape(99.dp)).background(chipColour).padding(horizontal = 9.dp, vertical = 3.dp), color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = body, letterSpacing = 0.6.sp)
        }
        // The gap is added only between two items, so a lone chip or detail stays centred.
        if (hasChip && hasDetail) Spacer(Modifier.width(7.dp))
        // hasDetail guarantees detail is non-null here.
        if (hasDetail) Text(detail!!, color = c.muted, fontSize = 13.sp, fontFamily = body, lineHeight = 19.sp)
    }
}
