package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralrazo.lightSandColors

/**
 * Fixed composable lambdas; as vals of an object each is built once, and the same instance is
 * reused on every read.
 */
internal object `ComposableSingletons$ShiftPickerChipsKt` {
    /** Sample chips with "e" selected on the light sand background. */
    internal val shiftChipsPreview: @Composable () -> Unit = {
        var shifts = listOf<ShiftKey>(
            ShiftKey(
                id = "e",
                name = "Early",
                code = "",
                colour = Color(4293571336)
            ),
            ShiftKey(
                id = "l",
                name = "Late",
                code = "",
                colour = Color(4293675161)
            ),
            ShiftKey(
                id = "n",
                name = "Nights",
                code = "",
                colour = Color(4280171146)
            )
        )
        Box(
            modifier = Modifier.background(color = lightSandColors.bg)
                .padding(all = 16.dp),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = false
        ) {
            // The id "e" matches the first chip, so Early draws selected. onPick drops taps and
            // pickedId is a constant, so the selection never moves.
            ShiftPickerChips(
                shifts = shifts,
                pickedId = "e",
                onPick = { })
        }
    }
}
