package com.ralrazo.alarm

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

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
        composer = composer,
        changed = updateChangedFlags(changed or 1),
    )
}

// Restarts RingingBrandMark with updated change flags.
private fun ringingBrandMarkScope(
    changed: Int,
    composer: Composer?,
    force: Int,
) {
    // Same forced restart as above, for RingingBrandMark.
    RingingBrandMark(
        composer = composer,
        changed = updateChangedFlags(changed or 1),
    )
}
