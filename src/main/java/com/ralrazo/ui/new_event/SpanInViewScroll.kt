/*
 * Waits briefly, then brings into view a rect as wide as the pair, reaching down through the gap
 * to the card's bottom.
 */
package com.ralrazo.ui.new_event

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.delay

private suspend fun spanInViewScroll(
    density: Density,
    inView: BringIntoViewRequester,
    pairHeight: MutableIntState,
    cardHeight: MutableIntState,
    pairWidth: MutableIntState,
) {
    delay(180)
    // Heights are in px, with CardGap converted from its unit; pair 120, gap 8 and card 300 give a
    // bottom of 428.
    val bottom = pairHeight.intValue + with(density) { CardGap.toPx() } + cardHeight.intValue
    inView.bringIntoView(
        Rect(Offset.Zero, Size(pairWidth.intValue.toFloat(), bottom)),
    )
}
