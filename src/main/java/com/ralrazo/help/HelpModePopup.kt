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
<<<<<<< HEAD
=======
import androidx.compose.ui.text.style.TextAlign
>>>>>>> theme
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
<<<<<<< HEAD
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
=======
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.ui.adaptive.clickable

/**
 * The card shown while help mode is on and no page is open: it tells the user to tap anything
 * outlined, offers the page about the whole screen when [topic] has one, and lets them put the
 * card away (the help button brings it back) or leave help mode.
 */
@Composable
fun HelpModePopup(mode: HelpModeState, topic: String?, modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    val shape = RoundedCornerShape(14.dp)
    // Taps on the card must reach its own buttons, not open a topic behind it.
    Column(
        modifier = modifier
            .widthIn(max = 320.dp)
            .helpPassThrough()
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.border, shape)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            mode.screenName.ifBlank { "Help" },
            color = colors.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = LocalHeaderFontFamily.current,
        )
        Text(
            "Tap anything outlined to find out what it does.",
            color = colors.muted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            fontFamily = body,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Only offered when the screen's topic has a page.
            if (topic != null && mode.content.page(topic) != null) {
                PopupAction("About This Screen") { mode.open(topic) }
>>>>>>> theme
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
<<<<<<< HEAD
        modifier = Modifier
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 4.dp),
        color = colors.accent,
        fontSize = 13.5.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
=======
        modifier = Modifier.clickable(role = Role.Button, onClick = onClick).padding(vertical = 4.dp),
        color = colors.accent,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = LocalBodyFontFamily.current,
        textAlign = TextAlign.Start,
>>>>>>> theme
    )
}
