/*
 * Shows a dimming overlay with a status card while calendar events are coming over from the phone,
 * driven by a CalendarArrival phase read from a StateFlow supplied through LocalCalendarArrival.
 * ArrivalCover waits before appearing, hides once the phase is Here or the user sets the cover
 * aside, and blocks touches on the content beneath. ArrivalCard shows a spinner and a waiting
 * message, or a Quiet message with QuietActions, whose buttons can trigger LocalSyncNow or dismiss
 * the cover. CardButton draws those buttons.
 */
package com.ralrazo.ui.shell

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Defaults to null, and with no provided flow ArrivalCover renders nothing, so a caller higher in
 * the tree must provide one for the cover to exist.
 */
val LocalCalendarArrival = staticCompositionLocalOf<StateFlow<CalendarArrival>?> { null }

/**
 * Grace period in milliseconds, so an arrival that finishes sooner never flashes the cover on
 * screen.
 */
private const val ShowAfterMs = 400L

@Composable
fun ArrivalCover(modifier: Modifier = Modifier) {
    // Returns before any state is created when no flow is provided.
    val flow = LocalCalendarArrival.current ?: return
    val phase by flow.collectAsState()

    // Flips to true once, after the delay, and is never reset while this composable stays in
    // composition.
    var dueToShow by remember { mutableStateOf(false) }
    // Set only by the Continue Without Them button; later phase changes do not clear it, so the
    // cover stays dismissed.
    var setAside by remember { mutableStateOf(false) }
    // Keyed on Unit, so the delay runs once per entry into composition and is cancelled if the
    // cover leaves composition first.
    LaunchedEffect(Unit) {
        delay(ShowAfterMs)
        dueToShow = true
    }

    // All three must hold, e.g. if the phase reaches Here at 250 ms, dueToShow turns true at 400
    // ms but the cover never appears; if the phase later leaves Here, it fades in unless set
    // aside.
    AnimatedVisibility(
        visible = dueToShow && !setAside && phase != CalendarArrival.Here,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        val colors = LocalCalendarColors.current
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.bg.copy(alpha = 0.72f))
                // Swallow every pointer event so the content beneath can't be touched.
                .pointerInput(Unit) {
                    // The loop never exits on its own and ends only when the pointer input
                    // coroutine is cancelled as the box leaves composition.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            event.changes.forEach { it.consume() }
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // Any phase other than Quiet that reaches here is shown as the active, spinner state.
            ArrivalCard(
                quiet = phase == CalendarArrival.Quiet,
                onSetAside = { setAside = true },
            )
        }
    }
}

@Composable
private fun ArrivalCard(quiet: Boolean, onSetAside: () -> Unit) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val card = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .widthIn(max = 440.dp)
            .shadow(
                10.dp,
                card,
                ambientColor = colors.text.copy(alpha = 0.14f),
                spotColor = colors.text.copy(alpha = 0.14f),
            )
            .background(colors.surface, card)
            .border(1.dp, colors.border, card)
            .padding(horizontal = 36.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (!quiet) {
            CircularProgressIndicator(
                modifier = Modifier.size(44.dp),
                color = colors.accent,
            )
        }
        Text(
            if (quiet) "Nothing From Your Phone Yet" else "Getting Your Events",
            color = colors.text,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalHeaderFontFamily.current,
            textAlign = TextAlign.Center,
        )
        Text(
            if (quiet)
                "Open Calendite on your phone to send them across. This page keeps checking."
            else
                "Your phone is sending them across. This usually takes a few seconds.",
            color = colors.muted,
            fontSize = 14.sp,
            fontFamily = inter,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
        // The buttons appear only in the Quiet state, so the cover cannot be dismissed while
        // events are still being fetched.
        if (quiet) QuietActions(onSetAside)
    }
}

@Composable
private fun QuietActions(onSetAside: () -> Unit) {
    // May be null, in which case only the dismiss button is shown.
    val syncNow = LocalSyncNow.current
    val scope = rememberCoroutineScope()
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (syncNow != null) {
            CardButton(
                label = "Check Now",
                filled = true,
                onClick = { scope.launch { syncNow() } },
            )
        }
        CardButton(
            label = "Continue Without Them",
            filled = false,
            onClick = onSetAside,
        )
    }
}

/**
 * Filled buttons use the accent color as background and border with surface-colored text, and
 * unfilled ones use the surface with a plain border and muted text.
 */
@Composable
private fun CardButton(label: String, filled: Boolean, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val shape = RoundedCornerShape(9.dp)
    Box(
        modifier = Modifier
            .background(
                if (filled) colors.accent else colors.surface,
                shape,
            )
            .border(
                1.dp,
                if (filled) colors.accent else colors.border,
                shape,
            )
            .clickable(onClick = onClick)
            .a11yLabel(label, Role.Button)
            .padding(horizontal = 15.dp, vertical = 9.dp),
    ) {
        Text(
            label,
            color = if (filled) colors.surface else colors.muted,
            fontSize = (12.5).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}
