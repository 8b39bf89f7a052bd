package com.ralrazo.alarm

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable

// The ringing bell: a swinging bell with optional sound waves, a mute control and a
// tap-to-mute arc.
@Composable
private fun RingingBell(
    ringing: Boolean,
    bellDiameter: Dp,
    maxWaveDiameter: Dp,
    muted: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    val colors = LocalCalendarColors.current
    val infinite = rememberInfiniteTransition(label = "ringing bell")
    // The swing runs from -9 to 11 degrees and back, 420ms each way, so one full back-and-forth
    // takes 840ms.
    val rotation by infinite.animateFloat(
        initialValue = -9f,
        targetValue = 11f,
        animationSpec = infiniteRepeatable(tween(420), RepeatMode.Reverse),
        label = "bell rotation",
    )
    val waveProgress by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1800), RepeatMode.Restart),
        label = "sound wave",
    )
    // The widest wave is drawn at 2.1 times the bell, so this uses the same factor, capped by
    // maxWaveDiameter. For example, an 80dp bell gives 168dp, which becomes 140dp if the cap is
    // 140dp.
    val maxWave = minOf(bellDiameter * 2.1f, maxWaveDiameter)
    // The container is large enough for the widest sound wave around the bell.
    val containerSize = maxOf(bellDiameter, maxWave)

    Box(
        modifier = Modifier.size(containerSize),
        contentAlignment = Alignment.Center,
    ) {
        if (ringing) {
            // Each wave is drawn at (progress + index * 0.14) wrapped into 0..1, so the three
            // rings stay staggered along one shared 1800ms cycle. For example, progress 0.9 puts
            // the third ring at 1.18 % 1 = 0.18.
            listOf(
                1.3f to 0.50f,
                1.7f to 0.28f,
                2.1f to 0.14f,
            ).forEachIndexed { index, (scale, maxAlpha) ->
                RingingWave(
                    minOf(bellDiameter * scale, maxWaveDiameter),
                    (waveProgress + index * 0.14f) % 1f,
                    maxAlpha,
                )
            }
        }
        // The content description lives in one a11yLabel on the clickable node, not
        // an additional one on the icon that sits inside it, so the bell reads
        // as one control.
        val bellModifier = Modifier
            .size(bellDiameter)
            .clip(CircleShape)
            .background(colors.accentBg)
            .border(1.5.dp, colors.accent, CircleShape)
            .let { base ->
                if (onClick != null) {
                    val source = remember { MutableInteractionSource() }
                    // When muted, the click is disabled and the label changes, so a second tap
                    // does nothing and reads as a status rather than an action.
                    base
                        .clickable(
                            interactionSource = source,
                            indication = null,
                            enabled = !muted,
                            onClick = onClick,
                        )
                        .a11yLabel(
                            contentDescription = if (muted) "Reminder muted" else "Mute reminder sound",
                            role = Role.Button,
                        )
                } else base
            }
        Box(modifier = bellModifier, contentAlignment = Alignment.Center) {
            Icon(
                imageVector = if (muted) Icons.Outlined.NotificationsOff else Icons.Outlined.Notifications,
                contentDescription = null,
                modifier = Modifier
                    .size(bellDiameter * 0.45f)
                    .graphicsLayer { rotationZ = if (ringing && !muted) rotation else 0f },
                tint = colors.accent,
            )
        }
        // The arc is shown only while a tap can still mute the bell.
        if (onClick != null && !muted) TapToMuteArc(bellDiameter, containerSize)
    }
}
