package com.ralrazo.ui.screens.base_event.alerts

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.R
import com.ralrazo.alertaction.AlertDevice
import com.ralrazo.data_classes.Duration
import com.ralrazo.models.EventAlert
import kotlinx.datetime.LocalTime

/**
 * Capsule-style on/off switch: a 42x73 rounded track with a 32dp round dot
 * inside it.
 *
 * The dot slides between its top (on) and lower (off) position via
 * `knobTop` ([animateDpAsState]) while the track colour cross-fades via
 * [animateColorAsState]. Off = surface2 track with a faint outline and a
 * faint dot; on = solid accent track and a solid white dot.
 */
@Composable 
private fun CapsuleSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    val colors = LocalCalendarColors.current
    // A 21dp corner radius is half the 42dp track width, so both short ends of the track are fully
    // rounded.
    val shape = RoundedCornerShape(21.dp)
    val trackWidth = 42.dp
    val trackHeight = 73.dp
    val dotSize = 32.dp
    // Inset of the dot from the track's start edge and from its top when on.
    val padding = 5.dp
    // Off places the dot at 34dp, so the 32dp dot ends at 66dp, 7dp above the bottom of the 73dp
    // track. On places it 5dp from the top.
    val knobTop by animateDpAsState(
        targetValue = if (checked) padding else 34.dp,
        label = "capsuleSwitchKnob",
    )
    // Track fill: accent when on (half-transparent when disabled), surface2 when off.
    val trackColor by animateColorAsState(
        targetValue = when {
            checked && enabled -> colors.accent
            checked -> colors.accent.copy(alpha = 0.5f)
            else -> colors.surface2.copy(alpha = if (enabled) 1f else 0.5f)
        },
        label = "capsuleSwitchTrack",
    )
    // Remembered so the same source survives recomposition of the toggleable track.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(trackWidth, trackHeight)
            .clip(shape)
            .background(trackColor)
            .then(
                if (checked) {
                    // The plain Modifier adds nothing to the chain, so the on state has no outline
                    // and relies on the solid accent fill.
                    Modifier
                } else {
                    // The outline is drawn only when off, where the surface2 fill alone would give
                    // the track little edge.
                    Modifier.border(
                        width = 2.dp,
                        color = colors.faint.copy(alpha = if (enabled) 1f else 0.3f),
                        shape = shape,
                    )
                },
            )
            .toggleable(
                value = checked,
                interactionSource = interactionSource,
                // No ripple on click; the slide and colour crossfade are the feedback.
                indication = null,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The sliding dot.
        Box(
            modifier = Modifier
                .padding(start = padding)
                .offset(y = knobTop)
                .size(dotSize)
                .clip(CircleShape)
                .background(
                    if (checked) {
                        Color.White
                    } else {
                        colors.faint.copy(alpha = if (enabled) 1f else 0.4f)
                    },
                ),
        )
    }
}

/**
 * Shows one alert as a row. The time, qualifier, ring day and text all come from the alert
 * measured against the event's start and duration. Minutes are zero-padded but the hour is not, so
 * the row reads 9:05, not 09:05.
 */
@Composable 
private fun AlertLine(
    alert: EventAlert,
    devices: List<AlertDevice>,
    eventStart: LocalTime,
    eventDuration: Duration,
    eventName: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    // Resolve the alert time once and build the displayed "H:MM" from that value.
    AlertRow(
        alert = alert,
        devices = devices,
        time = resolvedAlertTime(alert, eventStart, eventDuration).let { t ->
            "${t.hour}:${t.minute.toString().padStart(2, '0')}"
        },
        ampm = alertQualifier(alert),
        onClick = onClick,
        modifier = modifier,
        ringDay = alertRingDay(alert, eventStart, eventDuration),
        leadingIcon = {
            Icon(
                painter = painterResource(R.drawable.ic_notifications_off),
                contentDescription = "Alert",
                tint = colors.accent,
                modifier = Modifier.size(16.dp),
            )
        },
        eventName = renderedAlertText(alert, eventName, eventStart, eventDuration),
    )
}
