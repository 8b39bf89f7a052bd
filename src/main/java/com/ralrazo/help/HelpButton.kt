package com.ralrazo.help

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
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
 * The round "?" that steps help mode on ([HelpModeState.onHelpButton]): it fills with the accent
 * while help mode or annotations are showing. Shows nothing outside a help-mode host or while the
 * help buttons are hidden. Taps on it pass through help mode, so it can always leave it.
 */
@Composable
fun HelpButton(modifier: Modifier = Modifier) {
    val mode = LocalHelpMode.current ?: return
    if (!mode.buttonsShown) return
    val colors = LocalCalendarColors.current
    val on = mode.active || mode.annotating
    Box(
        modifier = modifier
            .size(28.dp)
            .helpPassThrough()
            .clip(CircleShape)
            .background(if (on) colors.accent else colors.surface)
            .border(1.dp, if (on) colors.accent else colors.border, CircleShape)
            .clickable(
                onClickLabel = if (on) "Leave help" else "Help",
                role = Role.Button,
                onClick = mode::onHelpButton,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "?",
            color = if (on) colors.onAccent else colors.accent,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}
