package com.ralrazo.alarm

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalCalendarColors
import com.ralrazo.rememberBodyFontFamily
import com.ralrazo.ui.a11y.a11yActivate

import kotlin.math.roundToInt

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
