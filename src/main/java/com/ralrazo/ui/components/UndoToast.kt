package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import kotlinx.coroutines.delay
import org.jetbrains.compose.ui.tooling.preview.Preview

// How long a toast that offers an undo stays up before auto-dismissing.
private const val UNDO_WINDOW_MS = 10_000L

// How long a plain informational notice lingers before auto-dismissing.
private const val NOTICE_WINDOW_MS = 4_000L

/** How far above the bottom of the window the toast card's bottom edge rests. */
private val ToastLift = 96.dp

/**
 * Headroom for the toast's drop shadow.
 *
 * The shadow is drawn outside the card's shape, so the content is padded by this
 * much inside the popup window to keep the shadow from being clipped. The popup is
 * lifted by [ToastLift] minus this amount so the card still rests [ToastLift] above
 * the window bottom.
 */
private val ShadowRoom = 16.dp

/**
 * A floating toast shown in a [Popup] anchored to the bottom center of the window
 * and lifted by [ToastLift], above any other content.
 *
 * With an [onUndo] it shows an Undo action and dismisses itself after
 * [UNDO_WINDOW_MS]; without one it is a plain notice that dismisses after
 * [NOTICE_WINDOW_MS].
 */
@Composable
fun UndoToast(
    message: String,
    /** Restarts the dismiss timer when it changes. */
    key: Any,
    /** Null for a plain notice with nothing to undo. */
    onUndo: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Always call the latest onDismiss without restarting the timer.
    val dismiss by rememberUpdatedState(onDismiss)
    // Keyed only on key, so the duration is chosen when the effect starts. Swapping onUndo between
    // null and non-null under the same key keeps the old timer. If the toast leaves composition
    // first, the coroutine is cancelled and dismiss is never called.
    LaunchedEffect(key) {
        delay(if (onUndo != null) UNDO_WINDOW_MS else NOTICE_WINDOW_MS)
        dismiss()
    }

    // The content pads itself by ShadowRoom, so the popup only needs the rest of the lift.
    val density = LocalDensity.current
    // Example: 96.dp - 16.dp = 80.dp, which is 160 px at density 2.0. It is negated below because
    // a negative y offset moves the popup up from the bottom edge.
    val lift = with(density) { (ToastLift - ShadowRoom).roundToPx() }
    Popup(
        alignment = Alignment.BottomCenter,
        offset = IntOffset(0, -lift),
    ) {
        // The outer padding comes before widthIn, so the 16.dp side margins and ShadowRoom sit
        // outside the 420.dp cap.
        Row(
            modifier = Modifier
                // Keeps the shadow inside the popup window so it is not clipped.
                .padding(horizontal = 16.dp, vertical = ShadowRoom)
                // Caps the card's width on wide screens; long messages wrap.
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                // Unclipped shadow tinted with the text color.
                .shadow(
                    elevation = 6.dp,
                    shape = RoundedCornerShape(12.dp),
                    clip = false,
                    ambientColor = colors.text.copy(alpha = 0.06f),
                    spotColor = colors.text.copy(alpha = 0.35f),
                )
                .clip(RoundedCornerShape(12.dp))
                // The card paints the UI surface, never a row color.
                .background(colors.surface)
                .border(1.dp, colors.border, RoundedCornerShape(12.dp))
                .padding(start = 14.dp, end = 4.dp, top = 2.dp, bottom = 2.dp)
                // Minimum tap-target height, so the card is as tall without the
                // Undo action as with it.
                .heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            // Weight makes the message take only the width the Undo label leaves, so the label
            // keeps its size and the message wraps instead.
            Text(
                text = message,
                fontSize = 13.5.sp,
                color = colors.text,
                modifier = Modifier.weight(1f),
                fontFamily = bodyFont,
            )

            // The same null check picks the dismiss window, so the Undo action and the 10-second
            // timer always go together.
            if (onUndo != null) {
                // Tapping calls only onUndo. The timer keeps running until the caller changes key
                // or removes the toast.
                Text(
                    "Undo",
                    color = colors.accent,
                    fontSize = 13.5.sp,
                    fontFamily = bodyFont,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        // Rounded press feedback and a full-height tap target
                        // with the label centered vertically.
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onUndo)
                        .heightIn(min = 48.dp)
                        .wrapContentHeight(Alignment.CenterVertically)
                        .padding(horizontal = 12.dp),
                )
            }
        }
    }
}

/** The toast with an Undo action on the light sand palette. */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun UndoToast_Preview() {
    // Only the colors are provided here, so the body font comes from LocalBodyFontFamily's
    // default.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        UndoToast(
            message = "Deleted \"Morning Run\"",
            key = 0,
            onUndo = {},
            onDismiss = {},
        )
    }
}
