package com.ralrazo.alarm

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.PointerInputModifierNode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.AlertAction
import com.ralrazo.models.withVerb
import com.ralrazo.rememberBodyFontFamily
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant
import kotlinx.coroutines.launch

/**
 * The reminder screen's vertical drag: how far the current drag has gone ([dragPx], up is
 * negative) against the distance that counts as a swipe, one bell's size ([bellSizePx]).
 * [sheetOffsetPx] is non-zero while the defer sheet is lifted, and the drag then rests.
 */
@Stable
class ReminderRingDragIntent internal constructor(
    bellSizePx: Float,
    compactTrailingControlWidth: Dp?,
    sheetOffsetPx: Float,
) {
    var bellSizePx by mutableFloatStateOf(bellSizePx)
        internal set

    /** Narrowest width that still shows the secondary controls; null shows them always. */
    var compactTrailingControlWidth: Dp? = compactTrailingControlWidth
        internal set

    var sheetOffsetPx by mutableFloatStateOf(sheetOffsetPx)
        internal set

    var dragPx by mutableFloatStateOf(0f)
        internal set

    /** 0 at rest, 1 once the drag has gone a bell's size either way. */
    val barStrength: Float
        get() = if (bellSizePx <= 0f) 0f else (abs(dragPx) / bellSizePx).coerceIn(0f, 1f)
}

@Composable
fun rememberReminderRingDragIntent(
    bellSizePx: Float,
    compactTrailingControlWidth: Dp?,
    sheetOffsetPx: Float,
): ReminderRingDragIntent {
    val intent = remember { ReminderRingDragIntent(bellSizePx, compactTrailingControlWidth, sheetOffsetPx) }
    // Kept current on every recomposition, so a resized window or an opened sheet reaches the
    // gesture without a new intent.
    intent.bellSizePx = bellSizePx
    intent.compactTrailingControlWidth = compactTrailingControlWidth
    intent.sheetOffsetPx = sheetOffsetPx
    return intent
}

/**
 * Full-screen swipe layer over the ringing screen. It shares each touch with the screen beneath, so
 * taps and the slider still work; only a vertical drag nobody else took is followed. Released a
 * bell's size up, it asks to be reminded later and defers by an hour (the defer sheet's own
 * default); released as far down, it dismisses a late ring, or else mutes.
 */
@Composable
fun ReminderAlarmGesture(
    dragIntent: ReminderRingDragIntent,
    density: Density,
    onDefer: (Instant) -> Unit,
    onRemindMeLater: (() -> Unit)?,
    onMute: (() -> Unit)?,
    onLateDismiss: (() -> Unit)?,
) {
    val slopPx = with(density) { 16.dp.toPx() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(
                ReminderSwipeElement(dragIntent, slopPx) { dy ->
                    if (dy <= -dragIntent.bellSizePx) {
                        onRemindMeLater?.invoke()
                        onDefer(Clock.System.now() + 1.hours)
                    } else if (dy >= dragIntent.bellSizePx) {
                        if (onLateDismiss != null) onLateDismiss() else onMute?.invoke()
                    }
                },
            ),
    )
}

private data class ReminderSwipeElement(
    val intent: ReminderRingDragIntent,
    val slopPx: Float,
    val onRelease: (Float) -> Unit,
) : ModifierNodeElement<ReminderSwipeNode>() {
    override fun create() = ReminderSwipeNode(intent, slopPx, onRelease)

    override fun update(node: ReminderSwipeNode) {
        node.intent = intent
        node.slopPx = slopPx
        node.onRelease = onRelease
    }
}

/** Follows one pointer in the final pass, after the controls beneath have had their say. */
private class ReminderSwipeNode(
    var intent: ReminderRingDragIntent,
    var slopPx: Float,
    var onRelease: (Float) -> Unit,
) : Modifier.Node(), PointerInputModifierNode {
    private var pointer: PointerId? = null
    private var startX = 0f
    private var startY = 0f
    private var dragging = false

    override fun onPointerEvent(pointerEvent: PointerEvent, pass: PointerEventPass, bounds: IntSize) {
        if (pass != PointerEventPass.Final) return
        val change = pointerEvent.changes.firstOrNull() ?: return
        if (change.changedToDown()) {
            // A lifted sheet owns the screen, so no drag starts under it.
            if (intent.sheetOffsetPx != 0f) return
            pointer = change.id
            startX = change.position.x
            startY = change.position.y
            dragging = false
            return
        }
        if (change.id != pointer) return
        val dy = change.position.y - startY
        if (change.changedToUp()) {
            if (dragging) onRelease(dy)
            reset()
            return
        }
        // A drag the slider or the bell already took is theirs.
        if (!dragging && change.isConsumed) {
            reset()
            return
        }
        if (!dragging && abs(dy) > slopPx && abs(dy) > abs(change.position.x - startX)) dragging = true
        if (dragging) {
            intent.dragPx = dy
            change.consume()
        }
    }

    override fun onCancelPointerInput() = reset()

    override fun sharePointerInputWithSiblings(): Boolean = true

    private fun reset() {
        pointer = null
        dragging = false
        intent.dragPx = 0f
    }
}

/** The filled "Late." pill, followed by [text] when there is one. */
@Composable
fun LateRingChip(text: String?, modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    val body = rememberBodyFontFamily()
    Row(modifier = modifier, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Text(
            LateRingText.PILL_LATE.uppercase(),
            modifier = Modifier.clip(RoundedCornerShape(99.dp)).background(colors.accent).padding(horizontal = 9.dp, vertical = 3.dp),
            color = colors.onAccent,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = body,
            letterSpacing = 0.6.sp,
        )
        if (!text.isNullOrBlank()) {
            Spacer(Modifier.width(7.dp))
            Text(text, color = colors.muted, fontSize = 13.sp, fontFamily = body, lineHeight = 19.sp)
        }
    }
}

/**
 * Lets the bell be pulled down: it follows the drag, and let go at least [RevealDrop] low it calls
 * [onReveal]; either way it glides back. Disabled, the bell stays put.
 */
internal fun Modifier.bellDropReveal(enabled: Boolean, onReveal: () -> Unit): Modifier = composed {
    if (!enabled) return@composed this
    val revealPx = with(LocalDensity.current) { RevealDrop.toPx() }
    val currentOnReveal by rememberUpdatedState(onReveal)
    val scope = rememberCoroutineScope()
    var drop by remember { mutableFloatStateOf(0f) }
    this
        .offset { IntOffset(0, drop.roundToInt()) }
        .pointerInput(Unit) {
            detectVerticalDragGestures(
                onDragEnd = {
                    if (drop >= revealPx) currentOnReveal()
                    scope.launch { animate(drop, 0f, animationSpec = tween(220)) { value, _ -> drop = value } }
                },
                onDragCancel = {
                    scope.launch { animate(drop, 0f, animationSpec = tween(220)) { value, _ -> drop = value } }
                },
            ) { change, dragAmount ->
                change.consume()
                // Only downward travel, and no further than twice the reveal distance.
                drop = (drop + dragAmount).coerceIn(0f, revealPx * 2)
            }
        }
}

private val RevealDrop = 48.dp

/**
 * Makes the bell a mute switch that dims as a screen drag gathers strength ([dragProgress]). A
 * late ring has already rung silently, so with [needsToPlayServices] there is no sound here to
 * switch and the bell is left as it is.
 */
internal fun Modifier.muteToggleButton(
    needsToPlayServices: Boolean,
    muted: Boolean,
    dragProgress: Float,
    onToggle: () -> Unit,
): Modifier {
    if (needsToPlayServices) return this
    return this
        .graphicsLayer { alpha = 1f - 0.5f * dragProgress.coerceIn(0f, 1f) }
        .clickable(role = Role.Button, onClick = onToggle)
        .a11yLabel(label = if (muted) "Unmute reminder sound" else "Mute reminder sound", role = Role.Button)
}

/** The bell glyph, struck through while [muted]. */
@Composable
fun BellIcon(contentDescription: String, tint: Color, muted: Boolean, modifier: Modifier = Modifier) {
    Icon(
        imageVector = if (muted) Icons.Outlined.NotificationsOff else Icons.Outlined.Notifications,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}

/**
 * The logo of the app that rang, in place of the bell: [iconScaleFactor] of the width, centred, on
 * an accent circle when [applyIconCircleBg] (the logo then takes 60% of the circle).
 */
@Composable
fun ThirdPartyAlarmApp(appIcon: ImageBitmap, applyIconCircleBg: Boolean, iconScaleFactor: Float) {
    val colors = LocalCalendarColors.current
    BoxWithConstraints(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        val side = maxWidth * iconScaleFactor
        Box(
            modifier = Modifier
                .size(side)
                .then(if (applyIconCircleBg) Modifier.clip(CircleShape).background(colors.accentBg) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                bitmap = appIcon,
                contentDescription = "Alarm app",
                modifier = Modifier.size(if (applyIconCircleBg) side * 0.6f else side).clip(RoundedCornerShape(8.dp)),
            )
        }
    }
}

/**
 * One centred chip for the reminder's action (call, link or app). [compact] keeps only the glyph;
 * a [late] ring gets the outline alone, as the moment may have passed. No action or no [onAction]
 * shows nothing.
 */
@Composable
internal fun actionChipRow(action: AlertAction?, late: Boolean, onAction: (() -> Unit)?, compact: Boolean) {
    if (action == null || onAction == null) return
    val colors = LocalCalendarColors.current
    val label = when (action) {
        is AlertAction.Call -> withVerb("Call", action.displayName)
        is AlertAction.OpenLink -> action.verbLabel
        is AlertAction.OpenApp -> withVerb("Open", action.app.label)
    }
    val glyph = when (action) {
        is AlertAction.Call -> Icons.Outlined.Call
        is AlertAction.OpenLink -> if (action.isMeeting) Icons.Outlined.Videocam else Icons.Outlined.Language
        is AlertAction.OpenApp -> Icons.Outlined.Apps
    }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(99.dp))
                .then(if (late) Modifier else Modifier.background(colors.accentBg))
                .border(1.dp, colors.accent, RoundedCornerShape(99.dp))
                .clickable(role = Role.Button, onClick = onAction)
                .a11yLabel(label = label, role = Role.Button)
                .padding(horizontal = if (compact) 11.dp else 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(glyph, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.accent)
            if (!compact) {
                Spacer(Modifier.width(8.dp))
                Text(
                    label,
                    color = if (late) colors.muted else colors.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = rememberBodyFontFamily(),
                    maxLines = 1,
                )
            }
        }
    }
}
