package com.ralrazo.alarm

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.ui.adaptive.clickable

// Content of the reminder confirmation overlay:
// a centred column with a check badge, the title, the body text and a reset button.
// Shows nothing while there is no confirmation.
@Composable
private fun ReminderConfirmationOverlayContent(
    confirmation: ReminderConfirmation?,
    colors: CalendarColors,
    playfair: FontFamily,
    smallFonts: FontFamily,
    onReset: () -> Unit,
    animatedVisibility: AnimatedVisibilityScope,
) {
    // When confirmation is null, nothing is composed at all.
    confirmation ?: return
    // Background is applied before padding, so it covers the full screen, including the 28.dp side
    // margins.
    Column(modifier = Modifier.fillMaxSize().background(colors.bg).padding(horizontal = 28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // Clipping before background makes the fill circular, and the border uses the same
        // CircleShape so its outline matches.
        Box(modifier = Modifier.size(64.dp).clip(CircleShape).background(colors.accentBg).border(1.5.dp, colors.accent, CircleShape), contentAlignment = Alignment.Center) {
            // The icon has no content description because the title beside it carries the meaning.
            Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(28.dp), tint = colors.accent)
        }
        Spacer(Modifier.height(14.dp))
        Text(confirmation.title, color = colors.text, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = playfair)
        Spacer(Modifier.height(10.dp))
        // The body wraps at 72% of the padded width, keeping centred lines short.
        Text(confirmation.body, modifier = Modifier.fillMaxWidth(0.72f), color = colors.muted, fontSize = 13.sp, fontFamily = smallFonts, textAlign = TextAlign.Center, lineHeight = 20.sp)
        Spacer(Modifier.height(22.dp))
        // Modifier order matters: clip comes first so the surface and ripple stay inside the pill,
        // and clickable comes before padding so the padded area is tappable too. A 99.dp radius
        // exceeds half the height, giving fully round ends.
        Box(modifier = Modifier.clip(RoundedCornerShape(99.dp)).background(colors.surface).border(1.dp, colors.border, RoundedCornerShape(99.dp)).clickable(onClick = onReset).padding(horizontal = 24.dp, vertical = 11.dp)) {
            Text("Reset", color = colors.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = smallFonts)
        }
    }
}
