package com.ralrazo.ui.components

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.runtime.mutableIntStateOf
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Adds bottom padding for the part of the keyboard inset that overlaps this element:
 * the keyboard height minus the space already left below the element in the window.
 */
@Composable
fun Modifier.keyboardClearance(): Modifier {
    val density = LocalDensity.current
    val keyboardBottom = WindowInsets.ime.getBottom(density)
    // Kept across recompositions and starts at 0, so the first frame pads by the full keyboard
    // height until positioning reports the gap.
    val bottomChromeHeight = remember { mutableIntStateOf(0) }
    // Example: keyboard 800px, element ending 300px above the window bottom gives 500px of
    // padding; a gap larger than the keyboard gives 0.
    val bottom = max(keyboardBottom - bottomChromeHeight.intValue, 0)

    return this
        .onGloballyPositioned { coordinates ->
            val windowHeight = coordinates.findRootCoordinates().size.height
            val bounds = coordinates.boundsInRoot()
            bottomChromeHeight.intValue = max((windowHeight - bounds.bottom).roundToInt(), 0)
        }
        .padding(bottom = with(density) { bottom.toDp() })
}
