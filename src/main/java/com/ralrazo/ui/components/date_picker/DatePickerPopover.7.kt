package com.ralrazo.ui.components.date_picker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.adaptive.PickerAnchor
import com.ralrazo.ui.adaptive.clickable
import kotlinx.datetime.LocalDate

/**
 * Split cancel / continue button row. [height] defaults to 50.dp.
 */
@Composable
fun PickerActions(
    onCancel: () -> Unit,
    onContinue: () -> Unit,
    height: androidx.compose.ui.unit.Dp = 50.dp,
    continueEnabled: Boolean = true,
) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Height is applied before the top padding, so the row keeps the full height and the buttons
    // get what is left: 50.dp gives 48.dp buttons.
    Row(
        modifier = Modifier.fillMaxWidth().height(height).padding(top = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) on both buttons splits the width, minus the 10.dp gap, evenly; fillMaxSize
        // then fills that slot and the row's height.
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier
                .weight(1f)
                .fillMaxSize(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = c.muted,
            ),
            border = androidx.compose.foundation.BorderStroke(1.dp, c.border),
        ) { PickerActionsCancelText(bodyFont = bodyFont) }
        Button(
            onClick = onContinue,
            modifier = Modifier
                .weight(1f)
                .fillMaxSize(),
            enabled = continueEnabled,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = c.accent,
            ),
        ) { PickerActionsContinueText(bodyFont = bodyFont) }
    }
}

/** Dispose handler tied to the popover's anchor. */
private fun DisposableEffectScope.DatePickerPopoverEffect(anchor: PickerAnchor): DisposableEffectResult =
    onDispose { runCatching { anchor.close() } }

@Composable
private fun BoxScope.DatePickerPopoverContent(
    onDismiss: () -> Unit,
    state: DatePickerState,
    initialDate: LocalDate,
    accent: Long,
    today: LocalDate,
    cache: PickerEventCache,
    onConfirm: (LocalDate) -> Unit,
    opener: Rect,
) {
    // Tap-outside-to-dismiss catcher fills the whole layer. Stays in the
    // composition whether expanded or not.
    val scrimSource =
        androidx.compose.runtime.remember {
            // Remembered so the same source survives recomposition; with indication null, a tap on
            // the catcher shows no ripple across the whole layer.
            androidx.compose.foundation.interaction.MutableInteractionSource()
        }
    // Drawn first so the card below sits on top and takes its own taps; only taps that miss the
    // card reach this catcher and call onDismiss.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = scrimSource,
                    indication = null,
                    onClick = onDismiss,
                ),
    )
    // Closed mode: just the card under the opener.
    if (!state.expanded) {
        // Cancel here and a tap outside both call onDismiss, so they behave the same.
        UnderOpener(openerOnScreen = opener) {
            DatePickerCard(
                state = state,
                initialDate = initialDate,
                accent = accent,
                today = today,
                onCancel = onDismiss,
                onConfirm = onConfirm,
            )
        }
    } else {
        // Expanded mode ignores the opener and fills the layer, kept clear of the system bars and
        // the on-screen keyboard.
        DatePickerEventsCard(
            state = state,
            initialDate = initialDate,
            accent = accent,
            today = today,
            cache = cache,
            onCancel = onDismiss,
            onConfirm = onConfirm,
            modifier =
                Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
                    .imePadding()
                    .padding(8.dp),
        )
    }
}
