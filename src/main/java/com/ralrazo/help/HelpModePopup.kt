package com.ralrazo.help

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable

/**
 * The card shown while help mode is on and no page is open: it names the screen, says to tap an
 * outlined part, and offers the screen's own page ([screenTopic], when the help set has one),
 * hiding the card ([HelpModeState.popupHidden], the help button shows it again) and leaving.
 * Taps on it pass through help mode, so its links work.
 */
@Composable
internal fun HelpModePopup(mode: HelpModeState, screenTopic: String?, modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    val screenPage = screenTopic?.takeIf { mode.content.page(it) != null }
    Column(
        modifier = modifier
            .helpPassThrough()
            .widthIn(max = 300.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surface)
            .border(1.5.dp, colors.accent, RoundedCornerShape(14.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (mode.screenName.isNotEmpty()) {
            Text(
                "HELP · ${mode.screenName}",
                color = colors.muted,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.sp,
                fontFamily = body,
            )
        }
        Text(
            "Tap an outlined part to read about it.",
            color = colors.text,
            fontSize = 14.sp,
            fontFamily = body,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            if (screenPage != null) {
                PopupAction("This screen") { mode.open(screenPage) }
            }
            PopupAction("Hide") { mode.popupHidden = true }
            PopupAction("Done") { mode.leave() }
        }
    }
}

@Composable
private fun PopupAction(label: String, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    Text(
        label,
        modifier = Modifier
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 4.dp),
        color = colors.accent,
        fontSize = 13.5.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
    )
}
