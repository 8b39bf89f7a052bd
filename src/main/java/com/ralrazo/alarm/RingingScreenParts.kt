package com.ralrazo.alarm

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import com.ralrazo.CalendarColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.rememberBodyFontFamily
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.models.AlertAction
import com.ralrazo.rememberHeaderFontFamily
import com.ralrazo.ui.a11y.a11yActivate
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.theme.CalendarTypography
import com.ralrazo.ui.util.rememberFontSizeForScreenWidth
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.calendite_dark
import obnotor.composeapp.generated.resources.calendite_light
import org.jetbrains.compose.resources.painterResource

/** Chip colour for reminders. */
internal val ReminderChipColour: Color = Color(0xFF0F766E)

/** Chip colour for alarms. */
internal val AlarmChipColour: Color = Color(0xFFB45309)

const val DefaultBellSizeFraction = 0.3f

private val LateNoticeMaxWidth = 300.dp

private val BrandMarkHeight = 18.dp

/**
 * Full-screen backdrop glow drawn in the current calendar colours.
 */
@Composable
internal fun RingingAmbientGlow() {
    // Read here rather than inside drawBehind, because that lambda is not composable and cannot
    // read a CompositionLocal; the colours are captured for drawing.
    val colors = LocalCalendarColors.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawBehind { drawAmbientGlowBehind(colors) }
    )
}

/**
 * Today's date above the current time, in the system's time zone.
 */
@Composable
internal fun RingingClock(now: Instant) {
    val colors = LocalCalendarColors.current
    val fonts = rememberBodyFontFamily()
    // The zone is looked up on every recomposition, so a change to the system zone shows up at the
    // next redraw driven by a new now.
    val local = now.toLocalDateTime(TimeZone.currentSystemDefault())
    // LocalDateTime.hour runs 0 to 23, so this is always a 24-hour clock whatever the device
    // locale.
    val time = "${local.hour.padded()}:${local.minute.padded()}"
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = formatLongClockDate(local),
            color = colors.muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fonts,
            letterSpacing = 0.4.sp
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = time,
            color = colors.text,
            fontSize = 62.sp,
            fontWeight = FontWeight.Light,
            fontFamily = fonts,
            letterSpacing = (-1).sp,
            lineHeight = 64.sp
        )
    }
}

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
 * late notice leaves, but never below [MinLateBell] or the usual size, whichever is smaller.
 */
fun ringingBellDiameter(fromWindow: Dp, boxHeight: Dp, late: Boolean): Dp {
    val usual = minOf(fromWindow, boxHeight * 0.30f)
    if (!late) return usual
    // The floor is MinLateBell or usual, whichever is smaller, so it never exceeds fromWindow or
    // the 30% cap. With a 700dp box the room is 700 - 260 - 96 = 344dp and usual is at most
    // 210dp, so the bell stays at up to 210dp. With a 500dp box, usual is at most 150dp and the
    // room is 144dp, so the bell keeps its usual size.
    return minOf(usual, lateRoomForMedallion(boxHeight)).coerceAtLeast(minOf(MinLateBell, usual))
}

/** Wave diameter: capped at 62% of the box; when late, shrunk the same way as the bell. */
fun ringingWaveDiameter(fromWindow: Dp, boxHeight: Dp, late: Boolean): Dp {
    val usual = minOf(fromWindow, boxHeight * 0.62f)
    if (!late) return usual
    // With an 800dp box, usual is at most 496dp but the late room is 444dp, so the waves get at
    // most 444dp. The room can go negative on short boxes; the floor is MinLateBell or usual,
    // whichever is smaller.
    return minOf(usual, lateRoomForMedallion(boxHeight)).coerceAtLeast(minOf(MinLateBell, usual))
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

/**
 * Emits a spacer and then a column as siblings in the caller's layout, so the gap only sits above
 * the notice inside a vertical container.
 */
@Composable
private fun RingingLateNotice(lines: com.ralrazo.alarm.LateRingLines) {
    val colors = LocalCalendarColors.current
    val bodyFont = rememberBodyFontFamily()
    Spacer(modifier = Modifier.height(12.dp))
    Column(
        modifier = Modifier.widthIn(max = LateNoticeMaxWidth),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // fillMaxWidth widens the column to LateNoticeMaxWidth, or to the available width if that
        // is narrower, and the text lines centre within that span.
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            thickness = 1.dp,
            color = colors.divider,
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = lines.sorry,
            color = colors.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            textAlign = TextAlign.Center,
        )
        Text(
            text = lines.meantFor,
            color = colors.muted,
            fontSize = 12.5.sp,
            fontFamily = bodyFont,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

@Composable
private fun RingingKindLabel(kind: String) {
    val colors = LocalCalendarColors.current
    Text(
        text = kind.uppercase(),
        color = colors.muted,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = rememberBodyFontFamily(),
        letterSpacing = 3.sp,
    )
}

@Composable
private fun RingingHeadline(title: String) {
    val colors = LocalCalendarColors.current
    val headerFont = rememberHeaderFontFamily()
    // Fits the title's font size to the screen width, between 20 and 40 sp.
    val fontSize = rememberFontSizeForScreenWidth(
        text = title,
        fontFamily = headerFont,
        fontWeight = FontWeight.Bold,
        letterSpacing = (-0.3).sp,
        maxWidthFraction = 0.9f,
        minSize = 20.sp,
        maxSize = 40.sp,
    )
    // Weight, family and letter spacing here must match the values given to the measurement above,
    // or the fitted size is measured for different glyphs and the title can wrap or overflow.
    Text(
        text = title,
        color = colors.text,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        fontFamily = headerFont,
        letterSpacing = (-0.3).sp,
        textAlign = TextAlign.Center,
    )
}

// Draws one detail line: an optional uppercase chip followed by an optional
// detail text, laid out in a centred row below a spacer.
@Composable
private fun RingingDetailLine(chipLabel: String?, chipColour: Color, detail: String?) {
    val hasChip = !chipLabel.isNullOrBlank()
    val hasDetail = !detail.isNullOrBlank()
    // Returning before the spacer keeps a line with neither chip nor detail from leaving an empty
    // 12dp gap.
    if (!hasChip && !hasDetail) return
    val c = LocalCalendarColors.current
    val body = rememberBodyFontFamily()
    Spacer(Modifier.height(12.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        if (hasChip) {
            // hasChip guarantees chipLabel is non-null; a 99dp radius exceeds half the chip's
            // height, so both ends come out fully rounded.
            Text(chipLabel!!.uppercase(), modifier = Modifier.clip(RoundedCornerShape(99.dp)).background(chipColour).padding(horizontal = 9.dp, vertical = 3.dp), color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = body, letterSpacing = 0.6.sp)
        }
        // The gap is added only between two items, so a lone chip or detail stays centred.
        if (hasChip && hasDetail) Spacer(Modifier.width(7.dp))
        // hasDetail guarantees detail is non-null here.
        if (hasDetail) Text(detail!!, color = c.muted, fontSize = 13.sp, fontFamily = body, lineHeight = 19.sp)
    }
}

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
                            label = if (muted) "Reminder muted" else "Mute reminder sound",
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

/**
 * Tap-to-mute overlay. Transparent canvas sized to [outerDiameter], drawing an arc
 * centred on the bell centre, then centred text.
 *
 * The `style` is hoisted above the Canvas so it is not recreated inside the draw lambda,
 * and `rememberBodyFontFamily()` is called before `remember`, not inside it.
 */
@Composable
private fun TapToMuteArc(bellDiameter: Dp, outerDiameter: Dp) {
    val colors = LocalCalendarColors.current
    val textMeasurer = rememberTextMeasurer()
    val fontFamily = rememberBodyFontFamily()
    // Keyed on font and accent, so the style is rebuilt when the theme changes.
    val style = remember(fontFamily, colors.accent) {
        TextStyle(
            color = colors.accent,
            fontSize = 7.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fontFamily,
            letterSpacing = 0.6.sp
        )
    }
    Canvas(modifier = Modifier.size(outerDiameter)) {
        // The radius is derived from bellDiameter, not from the canvas size. The stroke's outer
        // edge sits 30dp beyond the bell edge: a 60dp bell gives a 59dp centre-line radius. The
        // canvas is centred, so the arc is centred on the bell.
        val strokePx = 2.dp.toPx()
        // arc radius (centre-line of the stroke), px
        val radiusPx = (bellDiameter.toPx() + 30.dp.toPx() * 2) / 2f - strokePx / 2f
        val cx = size.width / 2f
        val cy = size.height / 2f
        // topLeft + size of the bounding rect for the arc (centred on bell centre)
        val arcTopLeft = Offset(cx - radiusPx, cy - radiusPx)
        val arcDiam = radiusPx * 2f
        val arcSize = Size(arcDiam, arcDiam)
        // drawArc angles: 0° = right (3 o'clock), 90° = bottom, 180° = left, 270° = top
        // A 210° arc starting 15° past the top: start = 270+15 = 285°, sweep = 210°.
        drawArc(
            color = style.color,
            startAngle = 285f,
            sweepAngle = 210f,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = Stroke(width = strokePx, cap = StrokeCap.Round)
        )
        // Centered "TAP TO MUTE" text
        val layoutResult = textMeasurer.measure(text = "TAP TO MUTE", style = style)
        // Centred on the same point as the arc.
        drawText(
            textLayoutResult = layoutResult,
            topLeft = Offset(
                x = cx - layoutResult.size.width / 2f,
                y = cy - layoutResult.size.height / 2f
            )
        )
    }
}

/**
 * One expanding ring of the ringing animation. Scales from 0.8 with [progress] and fades
 * in and out, peaking at [maxAlpha].
 */
@Composable
private fun RingingWave(diameter: Dp, progress: Float, maxAlpha: Float) {
    val colors = LocalCalendarColors.current
    val alpha = waveAlpha(progress, maxAlpha)
    // Scale runs from 0.8 at progress 0 to 1.14 at progress 1. graphicsLayer scales around the
    // centre and leaves the layout size unchanged.
    val scale = 0.8f + progress * 0.34f
    Canvas(
        modifier = Modifier
            .size(diameter)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
    ) {
        // The inset keeps the 1dp stroke inside the canvas before scaling.
        val inset = 2.dp.toPx()
        drawCircle(
            color = colors.accent.copy(alpha = alpha),
            radius = minOf(size.width, size.height) / 2f - inset,
            center = Offset(size.width / 2f, size.height / 2f),
            style = Stroke(width = 1.dp.toPx())
        )
    }
}

// Rises linearly to maxAlpha over the first 28% of progress, then falls back to 0.
private fun waveAlpha(progress: Float, maxAlpha: Float): Float {
    // For example, progress 0.14 gives half of maxAlpha, 0.28 gives the peak, 0.64 gives half
    // again and 1.0 gives 0.
    val raw = if (progress < 0.28f) progress / 0.28f * maxAlpha else (1f - progress) / 0.72f * maxAlpha
    // coerceIn throws if maxAlpha is negative. It also clamps progress outside 0..1, which would
    // otherwise give negative alpha (progress 1.2 gives -0.28 times maxAlpha before clamping).
    return raw.coerceIn(0f, maxAlpha)
}

/**
 * Outlined pill button: accent-coloured outline and text on a transparent fill.
 * No Material `Button`; the outline and hit target are custom.
 */
@Composable
fun OutlinePillButton(label: String, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val interaction = remember { MutableInteractionSource() }
    // Padding comes after clickable, so the padded area is also tappable.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .border(1.5.dp, colors.accent, RoundedCornerShape(99.dp))
            .clickable(interaction, null, onClick = onClick)
            .padding(horizontal = 26.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = colors.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = rememberBodyFontFamily(),
            letterSpacing = 0.3.sp
        )
    }
}

// A horizontal track the user drags a thumb along to confirm an action.
@Composable
fun SlideToConfirm(
    label: String,
    resetKey: Int,
    confirmActionLabel: String,
    onConfirm: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val density = LocalDensity.current
    var offsetX by remember { mutableFloatStateOf(0f) }
    var trackWidthPx by remember { mutableIntStateOf(0) }
    var confirmed by remember { mutableStateOf(false) }
    val thumbSize = 54.dp
    val thumbPadding = 5.dp
    val thumbSizePx = with(density) { thumbSize.toPx() }
    val thumbPaddingPx = with(density) { thumbPadding.toPx() }
    // Free travel for the thumb after its padding on both sides. For example, a 300px track at
    // density 2 gives 300 - 108 - 20 = 172px. Before the first measure the width is 0, so this
    // clamps to 0.
    val maxOffset = (trackWidthPx - thumbSizePx - thumbPaddingPx * 2).coerceAtLeast(0f)

    // A new resetKey re-arms the control and returns the thumb to the start.
    LaunchedEffect(resetKey) {
        confirmed = false
        offsetX = 0f
    }
    // Keep the thumb inside the track when its width changes.
    LaunchedEffect(maxOffset) {
        // Skipped once confirmed, so a width change does not move the finished thumb.
        if (!confirmed) offsetX = offsetX.coerceIn(0f, maxOffset)
    }
    val dragState = rememberDraggableState { delta ->
        if (!confirmed) {
            offsetX = (offsetX + delta).coerceIn(0f, maxOffset)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clip(RoundedCornerShape(99.dp))
            .background(colors.surface2)
            .border(1.dp, colors.border, RoundedCornerShape(99.dp))
            .onSizeChanged { trackWidthPx = it.width }
            .a11yActivate(confirmActionLabel) {
                // Shares the confirmed flag with the drag path, so onConfirm runs at most once per
                // resetKey.
                if (!confirmed) {
                    confirmed = true
                    onConfirm()
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The fill runs from the left edge to the thumb's right edge.
        val fillWidth = with(density) { (thumbPaddingPx + thumbSizePx + offsetX).toDp() }
        // Guarded so an unmeasured track yields 0 instead of dividing by zero.
        val progress = if (maxOffset == 0f) 0f else offsetX / maxOffset
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .requiredWidth(fillWidth)
                .clip(RoundedCornerShape(99.dp))
                .background(colors.accentBg),
        )
        // Fades out faster than the thumb moves and is fully transparent from about 71% progress
        // (1 / 1.4).
        Text(
            text = label,
            modifier = Modifier
                .align(Alignment.Center)
                .alpha((1f - progress * 1.4f).coerceIn(0f, 1f)),
            color = colors.muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = rememberBodyFontFamily(),
            letterSpacing = 0.4.sp,
        )
        Box(
            modifier = Modifier
                .offset { IntOffset((thumbPaddingPx + offsetX).roundToInt(), 0) }
                .padding(top = thumbPadding)
                .size(thumbSize)
                .clip(CircleShape)
                .background(colors.accent)
                .draggable(
                    state = dragState,
                    orientation = Orientation.Horizontal,
                    enabled = !confirmed,
                    onDragStopped = {
                        if (offsetX >= maxOffset * 0.85f && maxOffset > 0f) {
                            // Releasing at 85% of the travel or more counts as confirmation. The
                            // maxOffset check stops 0 >= 0 from confirming before the track is
                            // measured.
                            confirmed = true
                            onConfirm()
                            // Set before the call, confirmed disables further dragging, and the
                            // thumb then glides the rest of the way to the end.
                            animate(offsetX, maxOffset, animationSpec = tween(200)) { value, _ -> offsetX = value }
                        } else {
                            // Short of the threshold, the thumb springs back to the start.
                            animate(offsetX, 0f, animationSpec = tween(260)) { value, _ -> offsetX = value }
                        }
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.ArrowForward,
                contentDescription = label,
                modifier = Modifier.size(22.dp),
                tint = colors.bg,
            )
        }
    }
}

/** The Calendite brand mark, light or dark by theme, at [BrandMarkHeight] and
 *  scaled to fit. */
@Composable
fun RingingBrandMark() {
    val isDark = LocalCalendarThemeMode.current == ThemeColourTransformer.Theme.DARK
    val logo = if (isDark) Res.drawable.calendite_dark else Res.drawable.calendite_light
    Image(
        painter = painterResource(logo),
        contentDescription = "Calendite",
        modifier = Modifier.height(BrandMarkHeight),
        contentScale = ContentScale.Fit,
    )
}

/** "Saturday 18 May"; the day-of-month keeps its numeric form. */
private fun formatLongClockDate(local: LocalDateTime): String {
    val day = local.dayOfWeek.name.titleCase()
    val month = local.month.name.titleCase()
    // Enum names are English upper case, so the date stays in English whatever the locale.
    return "$day ${local.dayOfMonth} $month"
}

private fun String.titleCase(): String =
    lowercase().replaceFirstChar { it.uppercaseChar() }

/** Two-digit, zero-padded label for the big clock's hours and minutes. */
private fun Int.padded(): String = toString().padStart(2, '0')

/** A soft radial wash of the accent background, centred 38% of the way down. */
private fun DrawScope.drawAmbientGlowBehind(colors: CalendarColors) {
    // On a 400×800 area the centre is 304px down and the radius is 232px. The gradient and the
    // circle share that radius, so the wash fades out exactly at the circle's edge.
    val centerY = size.height * 0.38f
    val radius = size.minDimension * 0.58f
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(colors.accentBg, Color.Transparent),
            center = Offset(center.x, centerY),
            radius = radius,
        ),
        radius = radius,
        center = Offset(center.x, centerY),
    )
}

/** Readers for the bell's animated rotation and wave progress. */
private fun ringingBellRotationValue(rotationDegrees: State<Float>): Float = rotationDegrees.value
private fun ringingBellWaveValue(waveProgress: State<Float>): Float = waveProgress.value

private fun GraphicsLayerScope.applyBellRotation(
    ringing: Boolean,
    muted: Boolean,
    rotationDegrees: State<Float>,
) {
    // When the bell is silent or muted it rests upright at 0°, and the animated value is not read.
    this.rotationZ = if (ringing && !muted) ringingBellRotationValue(rotationDegrees) else 0f
}

/** "TAP TO MUTE" along a 130° arc over the bell, each glyph rotated to follow
 * the curve and sitting just outside the bell. */
private fun DrawScope.drawTapToMuteText(
    bellSize: Dp,
    measurer: TextMeasurer,
    labelStyle: TextStyle,
) {
    // Half the bell's width plus a 5dp gap, so the letters clear the bell's edge.
    val radius = bellSize.toPx() / 2f + 5.dp.toPx()
    val text = "TAP TO MUTE"
    val sweep = 130f
    val step = sweep / text.length
    // 130° split over the 11 glyphs gives each about 11.8°. Placing each glyph at the middle of
    // its slot puts the first at about -59.1° and the last at +59.1°, evenly either side of the
    // top.
    val start = -sweep / 2f // straddle straight up-and-over the top of the bell
    text.forEachIndexed { i, ch ->
        val laid = measurer.measure(ch.toString(), labelStyle)
        withTransform({ rotate(degrees = start + step * (i + 0.5f), pivot = center) }) {
            val x = center.x - laid.size.width / 2f
            // The glyph's bottom edge sits `radius` above the centre, so the whole glyph stays
            // outside the bell. The rotation about the centre then carries it along the arc.
            val y = center.y - radius - laid.size.height
            translate(left = x, top = y) { drawText(laid) }
        }
    }
}

/** Scales the wave layer uniformly. */
private fun GraphicsLayerScope.applyWaveScale(scale: Float) {
    // Scaling is about the layer's transform origin, its centre by default.
    scaleX = scale
    scaleY = scale
}

private fun DrawScope.drawWaveArcs(colors: CalendarColors, alphaF: Float) {
    val strokeWidth = 2.dp.toPx()
    val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round)
    val waveAlpha = alphaF
    // Two short arcs, one on the left and one on the right of the bell
    drawArc(
        color = colors.accent.copy(alpha = waveAlpha),
        startAngle = 135f, sweepAngle = 90f, useCenter = false, style = stroke,
    )
    drawArc(
        color = colors.accent.copy(alpha = waveAlpha),
        startAngle = -45f, sweepAngle = 90f, useCenter = false, style = stroke,
    )
}

/** The motion clamped to the track so the handle can neither slide off either end
 * nor be dragged again once confirmed. */
private fun slideToConfirmDrag(
    maxPx: Float,
    confirmedState: MutableState<Boolean>,
    offsetX: MutableFloatState,
    dragAmount: Float,
) {
    if (!confirmedState.confirmed) {
        // The handle stays within [0, maxPx]. `coerceIn` throws if maxPx is negative, so the track
        // must be measured first.
        offsetX.offsetX = (offsetX.offsetX + dragAmount).coerceIn(0f, maxPx)
    }
}

/** Records the track width whenever it is measured. */
private fun slideToConfirmTrackWidth(trackWidthPx: MutableIntState, size: IntSize) {
    trackWidthPx.trackWidthPx = size.width
}

/** Confirms exactly once. */
private fun slideToConfirmOnConfirm(onConfirm: () -> Unit, confirmedState: MutableState<Boolean>) {
    if (!confirmedState.confirmed) {
        // The flag is set before `onConfirm` runs, so a second call, even one made from inside
        // `onConfirm`, finds it set and does nothing.
        confirmedState.confirmed = true
        onConfirm()
    }
}

// State accessors for the slide-to-confirm control, an offset helper, and the restart wrappers
// that re-invoke the ringing screen composables with updated change flags.
// Declared elsewhere in this file:
// fun SlideToConfirm(label: String, resetKey: Int, confirmActionLabel: String, onConfirm: () -> Unit, composer: Composer?, changed: Int)
// fun RingingBrandMark(composer: Composer?, changed: Int)

// Horizontal position of the thumb: edge padding plus the current drag offset.
private fun Density.slideOffset(edgePaddingPx: Float, offsetX: MutableFloatState): IntOffset =
    IntOffset(
        x = (edgePaddingPx + offsetX.floatValue).roundToInt(),
        y = 0,
    )

/**
 * Plain view over floatValue; reads and writes go through the snapshot state, so readers recompose
 * when it changes.
 */
private var MutableFloatState.offsetX: Float
    get() = floatValue
    set(value) {
        floatValue = value
    }

/**
 * Same view over intValue, holding the track width in pixels.
 */
private var MutableIntState.trackWidthPx: Int
    get() = intValue
    set(value) {
        intValue = value
    }

/**
 * Same view over the confirmed flag.
 */
private var MutableState<Boolean>.confirmed: Boolean
    get() = this.value
    set(value) {
        this.value = value
    }

// Restarts SlideToConfirm with the same arguments and updated change flags.
@Composable
private fun slideToConfirmScope(
    label: String,
    resetKey: Int,
    confirmActionLabel: String,
    onConfirm: () -> Unit,
    changed: Int,
    composer: Composer?,
    force: Int,
) {
    // Setting the low bit of changed forces SlideToConfirm to run again in full instead of
    // skipping, even when its arguments compare equal.
    SlideToConfirm(
        label = label,
        resetKey = resetKey,
        confirmActionLabel = confirmActionLabel,
        onConfirm = onConfirm,
    )
}

// Restarts RingingBrandMark with updated change flags.
@Composable
private fun ringingBrandMarkScope(
    changed: Int,
    composer: Composer?,
    force: Int,
) {
    // Same forced restart as above, for RingingBrandMark.
    RingingBrandMark()
}
