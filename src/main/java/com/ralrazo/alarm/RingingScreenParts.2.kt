package com.ralrazo.alarm

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.AlertAction
import kotlinx.datetime.TimeZone
import kotlin.time.Instant

/** The stacked event title: fills most of the screen and auto-shrinks to fit when it's too long. */
private val RingingHeadlineStyle =
    CalendarTypography.Headline.first.copy(fontSize = 72.sp, lineHeight = 78.sp)
private const val RingingHeadlineMinFontScale = 0.5f

/** Detail line under the headline ("3:00 PM · Team sync"). */
private val RingingDetailStyle =
    CalendarTypography.Body.large.copy(fontWeight = FontWeight.Medium)

/** The coral "time in" chip */
private val RingingMinutesBadgeStyle =
    CalendarTypography.Body.large.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold)
private const val MinutesBadgeDensity = 0.9f

private val RingingCapsStyle =
    CalendarTypography.Body.large.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
private val RingingBellIconSize = 124.dp
private val RingingMuteActionGap = 16.dp

/* Late-ring line: one muted line under the detail — "Sorry for the delay" plus a quiet when-it-was-meant
 * note — keeping only the last date anchored. The reader sees that it is a late reminder, why it is late,
 * and which date the event belongs to, without information overload. */
private val RingingLineGap = 18.dp

/** Minimum diameter the bell is allowed to shrink to when the late-ring lines have to make room for it. */
private val MinLateBell = 180.dp

/** The ring chip — ringtone glyph plus the one canonical label ("Ringing now" / "Snoozed"). */
private val RingingRingChipStyle =
    CalendarTypography.Body.medium.copy(fontWeight = FontWeight.SemiBold)

/** Height reserved in the centre column for the headline + detail + chip under the action medallion. */
private val CentreTextReserve = 260.dp

/** Vertical reserve for the late-ring lines — the filled-pill notice plus the when-it-was-meant note. */
private val LateNoticeReserve = 96.dp

/**
 * Each line is capped at two lines with an ellipsis, so the notice fits within LateNoticeReserve.
 */
@Composable
private fun RingingLateNotice(lines: LateRingLines) {
    Spacer(Modifier.height(RingingLineGap))
    Text(
        text = lines.heading.asString(),
        style = RingingDetailStyle,
        color = LocalCalendarColors.current.textPrimary,
        textAlign = TextAlign.Center,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.widthIn(max = RingingContentMaxWidth),
    )
    Spacer(Modifier.height(6.dp))
    Text(
        text = lines.whenItWasMeant.asString(),
        style = RingingDetailStyle,
        color = LocalCalendarColors.current.textSecondary,
        textAlign = TextAlign.Center,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.widthIn(max = RingingContentMaxWidth),
    )
}

/** The bell medallion with expanding waves while ringing; tapping it mutes when [onMuteBell] is set. */
@Composable
private fun RingingBell(
    ringing: Boolean,
    bellDiameter: Dp,
    maxWaveDiameter: Dp,
    muted: Boolean,
    onMuteBell: (() -> Unit)?,
) {
    val colors = LocalCalendarColors.current
    val sweepColor = colors.accentBorder.copy(alpha = 0.45f)

    // A linear 2200ms cycle that restarts from 0 keeps the waves moving at an even speed with no
    // pause between cycles.
    val waveTransition = rememberInfiniteTransition(label = "ringing_wave")
    val wavePhase by waveTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "ringing_wave_phase",
    )

    // The Box is sized to the largest wave, not the bell, so the whole wave disc is the tap target
    // when muting is available.
    Box(
        modifier = Modifier
            .size(maxWaveDiameter)
            .background(colors.accent.copy(alpha = 0.9f), shape = CircleShape)
            .then(
                if (onMuteBell != null) {
                    Modifier.clickable(
                        onClickLabel = RingingString.MuteBellLabel.asString(),
                        onClick = onMuteBell,
                    )
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The waves are drawn only while ringing and not muted, so muting stops the motion but
        // keeps the bell.
        if (ringing && !muted) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val baseDiameter = bellDiameter.toPx()
                // Waves start at the bell's edge and travel out to the Canvas's shorter side,
                // which is the Box's maxWaveDiameter.
                val waveTravel = size.minDimension - baseDiameter
                for (wave in 0 until RingingWaveCount) {
                    // Each wave is offset by an equal share of the cycle and wrapped with % 1f, so
                    // the waves stay evenly spaced. A wave fades as it grows: at progress 0.75 its
                    // alpha is a quarter of sweepColor's.
                    val progress = (wavePhase + wave.toFloat() / RingingWaveCount) % 1f
                    drawCircle(
                        color = sweepColor.copy(alpha = sweepColor.alpha * (1f - progress)),
                        radius = baseDiameter / 2f + waveTravel * progress,
                        style = Stroke(width = 2.dp.toPx()),
                    )
                }
            }
        }
        DecorBedside(
            tint = colors.accent.copy(alpha = 0.9f),
            modifier = Modifier.size(bellDiameter),
        )
        if (onMuteBell != null) {
            // The icon shows what a tap will do: unmute when muted, mute otherwise.
            Icon(
                imageVector = if (muted) Icons.AutoMirrored.Outlined.VolumeUp else Icons.AutoMirrored.Outlined.VolumeOff,
                contentDescription = when {
                    muted -> RingingString.BellMutedState.asString()
                    else -> RingingString.MuteBellLabel.asString()
                },
                tint = colors.textOnAction,
                modifier = Modifier.size(RingingBellIconSize),
            )
        }
    }
}

/**
 * The centre column: the bell (no action) or the action's badge, then the kind label, headline,
 * detail line and, when the alert rings late, the late notice.
 */
@Composable
fun RingingCentreContent(
    ringing: Boolean,
    kind: String,
    title: String,
    chipLabel: String?,
    chipColour: Color,
    detail: String?,
    bellDiameter: Dp,
    maxWaveDiameter: Dp,
    action: AlertAction?,
    appIcon: ImageBitmap?,
    onAction: () -> Unit,
    muted: Boolean = false,
    onMuteBell: (() -> Unit)? = null,
    lateLines: LateRingLines? = null,
) {
    val colors = LocalCalendarColors.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        when (action) {
            // With no action, the bell takes the badge's place.
            null -> RingingBell(ringing, bellDiameter, maxWaveDiameter, muted, onMuteBell)
            is AlertAction.Call -> CallBadge(action.displayName, onAction, colors.accent)
            is AlertAction.OpenLink -> if (action.isMeeting) {
                JoinBadge(action.label, onAction, colors.accent, appIcon)
            } else {
                LinkBadge(action.label, onAction, colors.accent, appIcon)
            }
            is AlertAction.OpenApp -> if (appIcon == null) {
                // A missing app icon is treated as the app being uninstalled, so this badge gets
                // no onAction.
                AppBadgeUninstalled(action.app.label, colors.accent)
            } else {
                AppBadge(appIcon, action.app.label, onAction, colors.accent)
            }
        }
        Spacer(Modifier.height(20.dp))
        RingingKindLabel(kind)
        Spacer(Modifier.height(12.dp))
        RingingHeadline(title)
        RingingDetailLine(chipLabel, chipColour, detail)
        // The late notice appears only when lateRingLines returned lines.
        if (lateLines != null) {
            RingingLateNotice(lateLines)
        }
    }
}

/**
 * Bell diameter: the window's size capped at 30% of the box; when late, also capped by the room the
 * late notice leaves, but never below [MinLateBell].
 */
fun ringingBellDiameter(fromWindow: Dp, boxHeight: Dp, late: Boolean): Dp {
    val usual = minOf(fromWindow, boxHeight * 0.30f)
    if (!late) return usual
    // MinLateBell is applied last, so it wins over both fromWindow and the 30% cap. With a 700dp
    // box the room is 700 - 260 - 96 = 344dp and usual is at most 210dp, so the bell stays at up
    // to 210dp. With a 500dp box, usual is at most 150dp and the room is 144dp, yet the result is
    // raised to 180dp. A late bell can therefore come out larger than an on-time one.
    return minOf(usual, lateRoomForMedallion(boxHeight)).coerceAtLeast(MinLateBell)
}

/** Wave diameter: capped at 62% of the box; when late, shrunk the same way as the bell. */
fun ringingWaveDiameter(fromWindow: Dp, boxHeight: Dp, late: Boolean): Dp {
    val usual = minOf(fromWindow, boxHeight * 0.62f)
    if (!late) return usual
    // With an 800dp box, usual is at most 496dp but the late room is 444dp, so the waves get at
    // most 444dp. The room can go negative on short boxes; the floor still yields MinLateBell.
    return minOf(usual, lateRoomForMedallion(boxHeight)).coerceAtLeast(MinLateBell)
}

/** Room left for the centre medallion when the centre carries the late notice. */
private fun lateRoomForMedallion(boxHeight: Dp): Dp =
    boxHeight - CentreTextReserve - LateNoticeReserve

/**
 * A null late ring gives null, which makes the centre column skip the late notice. The meant-for
 * note is formatted in the device's current default time zone at call time.
 */
fun lateRingLines(late: LateRing?, now: Instant): LateRingLines? = late?.let {
    LateRingLines(
        "Sorry for the delay",
        LateRingText.meantFor(it, now.toEpochMilliseconds(), TimeZone.currentSystemDefault()),
    )
}
