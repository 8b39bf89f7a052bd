/*
 * Draws a sheet pinned to the right edge that slides in when first composed and slides back out
 * before calling onDismiss. A single Animatable holds the sheet's horizontal offset in pixels,
 * where 0 means fully shown and widthPx means pushed just past the right edge. The entrance
 * effect, the back handler and the drag handlers all move that one value, and both exit paths call
 * onDismiss only after the slide-out animation finishes. A narrow grab handle is drawn along the
 * sheet's left edge.
 */
package com.ralrazo.ui.sheets

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.ralrazo.LocalCalendarColors
import com.ralrazo.PlatformBackHandler
import com.ralrazo.ui.adaptive.clickable

import kotlinx.coroutines.launch

import kotlin.math.roundToInt

// Share of the sheet width that must be dragged away before releasing dismisses it.
private const val DismissFraction = 0.35f

/**
 * Places the sheet's content in a Column, and dismisses the sheet with the back handler or by
 * dragging it right past DismissFraction of its width.
 */
@Composable
fun AppSideSheet(
    onDismiss: () -> Unit,
    width: Dp = 420.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalCalendarColors.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Starting at the full width in pixels puts the sheet off-screen on its first frame, so the
    // entrance animation slides it in from the right.
    val offsetX = remember { Animatable(with(density) { width.toPx() }) }
    // This begins from the requested Dp width, but onSizeChanged replaces it with the measured
    // width. If the parent constrains the sheet to a narrower width, the exit animations still
    // stop exactly at the edge.
    var widthPx by remember { mutableStateOf(with(density) { width.toPx() }) }
    val interactionSource = remember { MutableInteractionSource() }

    // The Unit key runs the 220 ms entrance once each time the sheet enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        offsetX.animateTo(0f, tween(220))
    }
    // onDismiss is called only after the 180 ms slide-out completes, so the caller removes a sheet
    // that is already off-screen.
    PlatformBackHandler(enabled = true) {
        scope.launch {
            offsetX.animateTo(widthPx, tween(180))
            onDismiss()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize(),
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .width(width)
                .fillMaxHeight()
                .onSizeChanged { widthPx = it.width.toFloat() }
                .shadow(18.dp, RoundedCornerShape(topStart = 20.dp, bottomStart = 20.dp))
                .clip(RoundedCornerShape(topStart = 20.dp, bottomStart = 20.dp))
                .background(colors.bg)
                .clickable(interactionSource = interactionSource, indication = null) {}
                .draggable(
                    state = rememberDraggableState { delta ->
                        scope.launch { offsetX.snapTo((offsetX.value + delta).coerceAtLeast(0f)) }
                    },
                    orientation = Orientation.Horizontal,
                    onDragStopped = {
                        scope.launch {
                            // With widthPx 420, the threshold is 147. Releasing at an offset of
                            // 200 dismisses the sheet, while releasing at 100 animates it back to
                            // 0.
                            if (offsetX.value > widthPx * DismissFraction) {
                                offsetX.animateTo(widthPx, tween(180))
                                onDismiss()
                            } else {
                                offsetX.animateTo(0f, tween(180))
                            }
                        }
                    },
                ),
        ) {
            // The 18 dp start padding keeps content clear of the handle, which runs from 7 dp to
            // 12 dp.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                content()
            }
            // The handle is declared after the Column, so it draws on top of the content.
            SideSheetGrabHandle(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 7.dp),
            )
        }
    }
}

/**
 * Draws a 5 by 64 dp bar with rounded corners, filled with the theme's border color, as a visual
 * drag cue.
 */
@Composable
fun SideSheetGrabHandle(modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    Box(
        modifier = modifier
            .size(width = 5.dp, height = 64.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(colors.border)
    )
}
