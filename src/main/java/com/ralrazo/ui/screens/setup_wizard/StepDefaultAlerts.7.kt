package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import kotlin.time.Instant

// Round icon button with a small label below it, as shown in the ringing preview.
@Composable
private fun PreviewButton(label: String, icon: ImageVector, primary: Boolean, colors: CalendarColors, inter: FontFamily) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(if (primary) colors.accent else colors.surface2),
            contentAlignment = Alignment.Center
        ) {
            // No content description is set because the label below the circle names the button.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (primary) colors.bg else colors.muted
            )
        }
        Text(
            label,
            modifier = Modifier.padding(top = 4.dp),
            color = colors.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = inter
        )
    }
}

@Composable
private fun RingingPreview(headline: String, eventName: String, at: Instant) {
    // The ratio is width over height, so the preview is about twice as tall as it is wide: a
    // 200dp-wide slot becomes roughly 398dp tall. The constraints read inside the box come from
    // this fixed shape.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.502439f)
            .clip(RoundedCornerShape(16.dp))
    ) {
        val c = LocalCalendarColors.current
        val inter = LocalInterFontFamily.current
        val jb = LocalJbMonoFontFamily.current
        val isDark = c.isDark
        // True whenever the box is narrower than tall, which the fixed aspect ratio normally makes
        // the case. When true, the two main spacers shrink from 48dp and 40dp to 12dp and 10dp.
        val horizontal = maxWidth < maxHeight
        // The dark theme takes the palette colours. The light theme uses fixed white and black, so
        // it does not follow palette changes.
        val phoneBg = if (isDark) c.bg else Color.White

        val topBg = if (isDark) c.surface else Color.White
        val topTxt = if (isDark) c.ink else Color.Black
        val topMut = if (isDark) c.muted else Color.Gray
        val iconTint = if (isDark) c.muted else Color.Black

        val btnBg = if (isDark) c.surface2 else Color.White
        val btnIcon = if (isDark) c.muted else Color.Black

        val infinitePulseCg = rememberInfiniteTransition()
        // Alpha runs from 0.4 to 1 in 900ms and then back, so one full blink takes 1.8s. It never
        // fades out completely.
        val pulse by infinitePulseCg.animateFloat(
            initialValue = 0.4f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse)
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(phoneBg)
                .padding(horizontal = 10.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Top info card — mute / reminder info, no end call.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(topBg)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight gives the text column all the width the icon leaves free, so the mute
                // icon stays at the end. The second line is capped at one line with an ellipsis.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Ringing your phone",
                        fontFamily = inter,
                        fontWeight = FontWeight.Bold,
                        fontSize = 10.sp,
                        color = topTxt
                    )
                    Text(
                        "Tap mute, or set a reminder",
                        fontFamily = inter,
                        fontSize = 9.sp,
                        color = topMut,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Icon(
                    Icons.Default.VolumeOff,
                    contentDescription = null,
                    tint = iconTint,
                    modifier = Modifier.size(16.dp)
                )
            }

            Spacer(modifier = Modifier.height(if (horizontal) 12.dp else 48.dp))

            // Event identity + clock.
            Text(eventName, fontFamily = inter, fontSize = 22.sp, color = c.ink, maxLines = 2)
            Spacer(modifier = Modifier.height(4.dp))
            // Seconds are left out so the clock shows only the hour and minute.
            Text(
                formatTime(at, includeSeconds = false),
                fontFamily = inter,
                fontWeight = FontWeight.SemiBold,
                fontSize = 22.sp,
                color = c.accent
            )
            Text("at your location", fontFamily = inter, fontSize = 12.sp, color = c.muted)

            Spacer(modifier = Modifier.height(if (horizontal) 10.dp else 40.dp))

            // The signature plate — left-aligned mono block at 13sp with a pulsing double
            // vertical bar beside it. Two stacked lines, or one line for the quiet headline.
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The double vertical bar that blinks while the plate is on. Sized to track
                // the plate's line count, so it never dwarfs the text.
                val plateLines = if (headline == "ringing as always") 1 else 2
                Column(
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    // Two bars stacked 3dp apart, each 9dp tall for a one-line plate or 12dp for
                    // two, so the pair stays close to the text height.
                    repeat(2) {
                        Box(
                            modifier = Modifier
                                .width(2.dp)
                                .height(if (plateLines == 1) 9.dp else 12.dp)
                                .clip(RoundedCornerShape(1.dp))
                                .background(c.ink.copy(alpha = pulse))
                        )
                    }
                }
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(
                        headline,
                        fontFamily = jb,
                        fontSize = 13.sp,
                        lineHeight = 16.sp,
                        color = c.ink
                    )
                    // This must match the same string test that sets plateLines. If only one of
                    // them changes, a one-line plate gets 12dp bars, or a two-line plate gets 9dp
                    // bars.
                    if (headline != "ringing as always") {
                        Text(
                            "this is not a text message",
                            fontFamily = jb,
                            fontSize = 13.sp,
                            lineHeight = 16.sp,
                            color = c.ink
                        )
                    }
                }
            }

            // This takes all the leftover height, which pins the call controls to the bottom of
            // the preview.
            Spacer(modifier = Modifier.weight(1f))

            // Call controls.
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                PreviewButton("mute", Icons.Default.VolumeOff, false, c, inter)
                PreviewButton("remind", Icons.Default.Notifications, false, c, inter)
                // Only dismiss is primary, so it alone gets the accent background with a
                // bg-coloured icon.
                PreviewButton("dismiss", Icons.Default.CallEnd, true, c, inter)
            }
        }
    }
}
