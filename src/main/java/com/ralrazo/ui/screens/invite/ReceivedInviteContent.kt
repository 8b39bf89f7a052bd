/*
 * Draws the full-screen waiting screen for a received invite as a centred column: a small label, a
 * large header and a muted line, separated by fixed spacers. Colours and fonts come from
 * composition locals, so the layout follows whichever theme the caller provides.
 */
package com.ralrazo.ui.screens.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.rememberHeaderFontFamily

/**
 * Placeholder shown while a received invite is being opened.
 */
@Composable
fun ReceivedInviteContent() {
    // Both values are read from composition locals, so this must run inside a tree that provides
    // them.
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    Column(
        modifier = Modifier.fillMaxSize().background(colors.bg).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A small bold label whose added letter spacing widens the capitals.
        Text(
            text = "OPENING",
            color = colors.faint,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = body,
            letterSpacing = 1.2.sp,
        )
        Spacer(Modifier.height(8.dp))
        // The header font comes from a remembered call rather than a composition local, unlike the
        // body font.
        Text(
            text = "One moment.",
            color = colors.text,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = rememberHeaderFontFamily(),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Unsealing the event here.",
            color = colors.muted,
            fontSize = 14.5.sp,
            fontFamily = body,
        )
    }
}
