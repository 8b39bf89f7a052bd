package com.ralrazo.ui.components.date_picker

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors

// Draws a padded, shadowed, rounded column card around its content.
@Composable
fun PickerCardSurface(
    modifier: Modifier,
    padding: PaddingValues,
    gap: Dp = 10.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalCalendarColors.current
    val shape = RoundedCornerShape(22.dp)
    // Remembered so pointerInput receives the same handler instance on every recomposition and,
    // keyed on Unit, never restarts. The handler does nothing with the events it gets.
    val swallowTaps = remember { PointerInputEventHandler { } }
    // Modifier order matters here. The shadow comes before clip so it stays outside the rounded
    // edge. The background follows clip so its corners are rounded. Padding comes last so it
    // insets content inside the background.
    Column(
        modifier = modifier
            .shadow(
                elevation = 18.dp,
                shape = shape,
                clip = false,
                ambientColor = colors.text.copy(alpha = 0.3f),
                spotColor = colors.text.copy(alpha = 0.3f),
            )
            .clip(shape)
            .background(colors.bg)
            .pointerInput(Unit, swallowTaps)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}
