package com.ralrazo.alarm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.models.AlertAction
import com.ralrazo.rememberBodyFontFamily
import kotlin.time.Instant

@Composable
private fun ringingScreenBody(
    bellSizeFraction: Float,
    reminderTitle: String,
    onDefer: (Instant) -> Unit,
    onRemindMeLater: () -> Unit,
    onComplete: () -> Unit,
    completionMessage: String,
    colors: CalendarColors,
    now: MutableState<Instant>,
    late: LateRing,
    category: String,
    scheduleDescription: String,
    action: AlertAction,
    appIcon: ImageBitmap,
    onAction: () -> Unit,
    onMute: () -> Unit,
    confirmation: MutableState<ReminderConfirmation?>,
    muted: MutableState<Boolean>,
    showDeferSheet: MutableState<Boolean>,
    slideResetKey: MutableIntState,
    scope: BoxWithConstraintsScope,
) {
    // The bell is kept between 10% and 60% of the window width, whatever fraction is passed in;
    // 0.8 becomes 0.6.
    val safeBellFraction = bellSizeFraction.coerceIn(0.10f, 0.60f)
    // This uses the outer width, before the 28dp side padding, so a 360dp window with a fraction
    // of 0.25 gives a 90dp bell.
    val bellFromWindow = scope.maxWidth * safeBellFraction

    // This is composed before the Column, so it draws behind all the screen content.
    RingingAmbientGlow()

    // Match the alarm: respect the top safe area (status bar) on every device.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.statusBars)
            .navigationBarsPadding()
            .padding(horizontal = 28.dp)
            .padding(top = 22.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RingingClock(ringingScreenNow(now))

        // The bell area gets the leftover height (flex). The snooze sits
        // BELOW it as its own button, and the confirm buttons at the bottom.
        val waveFromWindow = scope.maxWidth * 0.75f
        // Min constraints are not passed down, so the bell content keeps its own size instead of
        // being stretched over the leftover height.
        BoxWithConstraints(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false,
        ) {
            // The content gets the inner box scope, while the bell and wave sizes still come from
            // the outer window width.
            ringingBoxContent(
                bellFromWindow,
                late,
                waveFromWindow,
                reminderTitle,
                category,
                scheduleDescription,
                action,
                appIcon,
                onAction,
                onMute,
                confirmation,
                muted,
                now,
                this
            )
        }

        // Remind Me Later — opens the defer sheet. Does NOT complete the reminder.
        OutlinePillButton("Remind Me Later", onClick = remember(onRemindMeLater) {
            {
                onRemindMeLater()
                setDeferSheetVisible(showDeferSheet, true)
            }
        })

        Spacer(Modifier.height(16.dp))

        // Mark Done — slide to confirm that the reminder is finished.
        SlideToConfirm(
            label = "Slide when done",
            resetKey = slideResetKeyOf(slideResetKey),
            text = "Mark Done",
            onConfirm = remember(onComplete, completionMessage) { { completeAndConfirm(onComplete, completionMessage, confirmation) } },
        )

        Spacer(Modifier.height(14.dp))
        Text(
            "Deferring won't change the schedule",
            color = colors.faint,
            fontSize = 11.sp,
            fontFamily = rememberBodyFontFamily(),
            letterSpacing = 0.2.sp,
            textAlign = TextAlign.Center,
        )
    }

    // This is composed after the Column, so it draws over the buttons.
    ReminderConfirmationOverlay(
        confirmation = confirmationOf(confirmation),
        onReset = remember { {
            // Clearing the confirmation first hides the overlay before the slider key changes.
            setConfirmation(confirmation, null)
            // Raising the key (3 to 4, say) hands SlideToConfirm a resetKey value it has not had
            // before.
            setSlideResetKey(slideResetKey, slideResetKeyOf(slideResetKey) + 1)
        } },
    )

    // This comes last, so the sheet draws above the confirmation overlay.
    ReminderDeferSheet(
        visible = isDeferSheetVisible(showDeferSheet),
        title = reminderTitle,
        now = ringingScreenNow(now),
        onDismiss = remember { { setDeferSheetVisible(showDeferSheet, false) } },
        onDefer = remember(onDefer) {
            { target -> deferTo(onDefer, showDeferSheet, confirmation, target) }
        },
    )
}
