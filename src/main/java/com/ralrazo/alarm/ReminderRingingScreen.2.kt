package com.ralrazo.alarm

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralrazo.LocalCalendarColors
import com.ralrazo.rememberBodyFontFamily
import com.ralrazo.rememberHeaderFontFamily

// Fades a full-screen panel in and out while a confirmation is present,
// using the calendar colours and header/body fonts.
@Composable
private fun ReminderConfirmationOverlay(confirmation: ReminderConfirmation?, onReset: () -> Unit) {
    // Reading the composition local here means a change in calendar colours recomposes this
    // overlay.
    val colors = LocalCalendarColors.current
    val playfair = rememberHeaderFontFamily()
    val smallFonts = rememberBodyFontFamily()

    // Shown only while confirmation is non-null; setting it to null plays the 220 ms fade-out,
    // which is shorter than the 350 ms fade-in.
    AnimatedVisibility(
        visible = confirmation != null,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(animationSpec = tween(350)),
        exit = fadeOut(animationSpec = tween(220))
    ) {
    }
}
