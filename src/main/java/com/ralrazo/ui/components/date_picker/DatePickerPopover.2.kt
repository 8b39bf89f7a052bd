package com.ralrazo.ui.components.date_picker

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Full-screen layer with the card placed right under the clicked field
 * instead of dead-centred. Content is inset by a 16dp gutter; [openerOnScreen]
 * (absolute coords) positions it below the field, above when it only fits there, or centred
 * when there's no opener.
 */
@Composable
private fun UnderOpener(
    openerOnScreen: Rect?,
    content: @Composable () -> Unit,
) {
    // The Layout's own top-left in absolute window coords, so the opener (absolute) can be
    // translated into this layer's local space regardless of where the body sits on screen.
    var selfOrigin by remember { mutableStateOf<Offset?>(null) }

    // On the first pass selfOrigin is still null, so the card is centred; reading that state
    // inside measure means the write from onGloballyPositioned triggers a remeasure that moves it
    // under the opener.
    val layoutPolicy = remember(openerOnScreen) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints,
            ): MeasureResult {
                val paddingPx = 16.dp.roundToPx()
                val gapPx = 8.dp.roundToPx()
                // Clamped so a window narrower than both gutters gives a zero-width card, not a
                // negative constraint.
                val cardW = (constraints.maxWidth - 2 * paddingPx).coerceAtLeast(0)
                val screenH = constraints.maxHeight

                // Null when either the opener or this layer's origin is unknown, which falls
                // through to the centred case.
                val anchor = openerOnScreen
                    ?.let { r -> selfOrigin?.let { r.translate(-it.x, -it.y) } }

                // Natural height of the scrollable body for the width we'll give it.
                val natural = measurables.single().maxIntrinsicHeight(cardW)
                val placement = cardPlacement(
                    screenHeight = screenH,
                    cardHeight = natural,
                    openerTop = anchor?.top?.toInt(),
                    openerBottom = anchor?.bottom?.toInt(),
                    gutter = paddingPx,
                    gap = gapPx,
                )

                // Tight width; height flexes from 0 up to the placement's cap, so the card
                // shrinks when space is short and the body inside scrolls.
                val placeable = measurables.single()
                    .measure(Constraints(cardW, cardW, 0, placement.maxHeight))

                // The layer fills all constraints; only the card is inset by the gutter
                // horizontally.
                return layout(constraints.maxWidth, constraints.maxHeight) {
                    placeable.place(paddingPx, placement.top)
                }
            }
        }
    }

    Layout(
        content = {
            // Scrollable body, so content taller than the card's cap can scroll.
            Box(Modifier.verticalScroll(rememberScrollState())) { content() }
        },
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { selfOrigin = it.boundsInWindow().topLeft },
        measurePolicy = layoutPolicy,
    )
}

/**
 * Decides where to place a card of [cardHeight] after it is measured against its real
 * natural height: below the opener if it fits, else above, else on the side with more room,
 * capped to that room. When there's no opener (null), centre the card, capped to the screen
 * height minus both gutters, so it scrolls inside.
 */
internal fun cardPlacement(
    screenHeight: Int,
    cardHeight: Int,
    openerTop: Int?,
    openerBottom: Int?,
    gutter: Int,
    gap: Int,
): CardPlacement {
    val maxHeight = (screenHeight - 2 * gutter).coerceAtLeast(0)
    if (openerTop == null || openerBottom == null) {
        val h = minOf(cardHeight, maxHeight)
        // Example: screen 800, gutter 16, card 900 gives h 768 and top 16.
        return CardPlacement(top = (screenHeight - h) / 2, maxHeight = h)
    }
    val roomBelow = (screenHeight - gutter - (openerBottom + gap)).coerceAtLeast(0)
    // Example: screen 800, gutter 16, gap 8, opener 500..540 gives roomBelow 236 and roomAbove
    // 476.
    val roomAbove = (openerTop - gap - gutter).coerceAtLeast(0)
    return when {
        cardHeight <= roomBelow -> CardPlacement(openerBottom + gap, cardHeight)
        // The card's bottom edge ends exactly one gap above the opener.
        cardHeight <= roomAbove -> CardPlacement(openerTop - gap - cardHeight, cardHeight)
        // Ties prefer below; the card is then capped to that room and its body scrolls.
        roomBelow >= roomAbove -> CardPlacement(openerBottom + gap, roomBelow)
        else -> CardPlacement(gutter, roomAbove)
    }
}
