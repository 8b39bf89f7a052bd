package com.ralrazo.ui.screens.base_event.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.message_2
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable
import org.jetbrains.compose.resources.painterResource

// Header row of the notes card: a message icon, the note count label, and an add control.

@Composable
private fun NotesCardHeader(count: Int, onAdd: () -> Unit) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // An 18 dp icon centred in 34 dp leaves 8 dp on each side.
        Box(
            modifier = Modifier.size(34.dp).clip(RoundedCornerShape(10.dp))
                .background(colors.accentBg),
            contentAlignment = Alignment.Center,
        ) {
            // No content description because the label beside it already names the section.
            Icon(
                painter = painterResource(Res.drawable.message_2),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.accent,
            )
        }
        // weight(1f) takes the leftover width, pushing the add control to the far end. Count is
        // shown as given, so zero reads "NOTES · 0".
        Text(
            text = "NOTES · $count",
            modifier = Modifier.weight(1f),
            color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            fontFamily = bodyFont, letterSpacing = 0.8.sp,
        )
        // Order matters here: clip comes before background so the fill gets the rounded corners,
        // and padding comes last so the 13×7 dp inset sits inside the tappable, filled area.
        Box(
            modifier = Modifier.clip(RoundedCornerShape(9.dp)).background(colors.accentBg)
                .clickable(onClick = onAdd).padding(horizontal = 13.dp, vertical = 7.dp),
        ) {
            Text("+ Add", color = colors.accent, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, fontFamily = bodyFont)
        }
    }
}
