package com.ralrazo.ui.new_event

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * The open seat's place: under the pair that carries it and aligned to
 * its left edge, clamped into the window so a pair at the bottom of the
 * sheet still shows the whole choice.
 */
class UnderThePair(private val gap: Int, private val outset: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ) = IntOffset(
        x = anchorBounds.left - outset,
        y = (anchorBounds.bottom + gap)
            .coerceAtMost((windowSize.height - popupContentSize.height).coerceAtLeast(0)),
    )
}
