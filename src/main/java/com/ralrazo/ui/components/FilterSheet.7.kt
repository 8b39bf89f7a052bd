package com.ralrazo.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.TagFilterState
import org.jetbrains.compose.ui.tooling.preview.Preview

// Reports the measured handle height, converted to dp.
private fun reportHandleHeight(onHandleHeightChanged: (Dp) -> Unit, density: Density, size: IntSize) {
    // toDp() is an extension on Density, so this scope is needed. The size arrives in pixels, e.g.
    // 96 px at density 2.0 reports 48.dp.
    with(density) {
        onHandleHeightChanged(size.height.toDp())
    }
}

// Draws the chevron on the sheet handle, in the accent colour while the dot is visible.
private fun DrawScope.drawHandleChevron(dotVisible: Boolean, handleAccent: Color, colors: CalendarColors) {
    // The width is converted per density, so the line keeps a 2.dp thickness on any screen. Round
    // caps and join soften the ends and the apex.
    val stroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
    val path = Path().apply {
        // Points are fractions of the draw area, so the chevron scales with it. In a 24×24 area
        // they are (6,15), (12,9), (18,15). The middle point is higher because y grows downward,
        // so the chevron points up.
        moveTo(size.width * 0.25f, size.height * 0.625f)
        lineTo(size.width * 0.5f, size.height * 0.375f)
        lineTo(size.width * 0.75f, size.height * 0.625f)
    }
    // Without the dot, the chevron falls back to the palette's faint colour.
    drawPath(path, color = if (dotVisible) handleAccent else colors.faint, style = stroke)
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun FilterSheet_Sharing_Pill_Preview() {
    // No owner selected, filter state None.
    var filterState   by remember { mutableStateOf<TagFilterState>(TagFilterState.None) }
    var selectedOwner by remember { mutableStateOf<String?>(null) }

    // Pins the palette to LightSandColors, so the preview renders the same regardless of the
    // surrounding theme.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        FilterSheetContent(
            sampleTags = emptyList(),
            filterState = filterState,
            selectedOwner = selectedOwner,
            allPeople = listOf("m-robin", "m-casey", "m-jordan", "m-avery"),
            sharedSet = setOf("m-robin", "m-jordan"),
            cmOverlay = true,
            onFilterChange = { filterState = it },
            onPrefsChange = {},
            onOwnerChange = { selectedOwner = it },
            onDismiss = {}
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun FilterSheet_Sharing_Dropdown_Preview() {
    // A specific owner selected.
    var filterState   by remember { mutableStateOf<TagFilterState>(TagFilterState.None) }
    // This id appears in both allPeople and sharedSet.
    var selectedOwner by remember { mutableStateOf<String?>("m-robin") }

    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        FilterSheetContent(
            sampleTags = emptyList(),
            filterState = filterState,
            selectedOwner = selectedOwner,
            allPeople = listOf("m-robin", "m-casey", "m-jordan", "m-avery"),
            sharedSet = setOf("m-robin", "m-jordan"),
            cmOverlay = true,
            onFilterChange = { filterState = it },
            onPrefsChange = {},
            onOwnerChange = { selectedOwner = it },
            onDismiss = {}
        )
    }
}

// Tag Iteration Preview

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun FilterSheet_Preview() {
    val sampleTags = listOf(
        EventTag(id = "1", name = "Work", lightModeColour = Colour(180, 83, 9), darkModeColour = Colour(180, 83, 9)),
        EventTag(id = "2", name = "Personal", lightModeColour = Colour(56, 142, 60), darkModeColour = Colour(56, 142, 60)),
        EventTag(id = "3", name = "Urgent", lightModeColour = Colour(198, 40, 40), darkModeColour = Colour(198, 40, 40)),
        EventTag(id = "4", name = "Later", lightModeColour = Colour(255, 165, 0), darkModeColour = Colour(255, 165, 0)),
        EventTag(id = "5", name = "Family", lightModeColour = Colour(128, 0, 128), darkModeColour = Colour(128, 0, 128)),
        EventTag(id = "6", name = "Bank Holiday", lightModeColour = Colour(30, 136, 229), darkModeColour = Colour(30, 136, 229))
    )
    // "2" matches the Personal tag's id, so that tag starts selected.
    var filterState by remember { mutableStateOf<TagFilterState>(TagFilterState.SingleTag("2")) }

    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // Arguments are positional and must follow the parameter order: no owner, no people, an
        // empty shared set and the overlay off.
        FilterSheetContent(
            sampleTags,
            filterState,
            null,
            emptyList(),
            emptySet(),
            false,
            { filterState = it },
            {},
            {},
            {}
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun FilterSheet_2Tags_Preview() {
    val sampleTags = listOf(
        EventTag(id = "1", name = "Work", lightModeColour = Colour(180, 83, 9), darkModeColour = Colour(180, 83, 9)),
        EventTag(id = "2", name = "Personal", lightModeColour = Colour(56, 142, 60), darkModeColour = Colour(56, 142, 60))
    )
    var filterState by remember { mutableStateOf<TagFilterState>(TagFilterState.SingleTag("2")) }

    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        FilterSheetContent(
            sampleTags,
            filterState,
            null,
            emptyList(),
            emptySet(),
            false,
            { filterState = it },
            {},
            {},
            {}
        )
    }
}
