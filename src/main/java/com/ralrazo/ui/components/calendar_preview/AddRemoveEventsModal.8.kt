package com.ralrazo.ui.components.calendar_preview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import calendar_backend.EventProvider
import com.ralrazo.CalendarColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.darkSandColors
import com.ralrazo.lightSandColors
import com.ralrazo.ui.colours.ThemeColourTransformer
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Shared by both pending-changes previews and passed through as injectedTaps.
 */
private val PreviewTaps = emptyList<LocalDate>()

// Shows the modal under the given theme and colours for the previews below.
@Composable
private fun OccurrencesPreview(
    colors: CalendarColors,
    theme: ThemeColourTransformer.Theme,
    withVariant: Boolean,
    taps: List<LocalDate> = emptyList(),
) {
    // The modal picks up theme mode and colours from these composition locals rather than from its
    // parameters, so each preview's palette must be provided here.
    CompositionLocalProvider(
        LocalCalendarThemeMode provides theme,
        LocalCalendarColors provides colors,
    ) {
        // Keyed on taps, so a different list passed in starts a fresh state instead of keeping the
        // earlier one across recompositions.
        val tapsState = remember(taps) { mutableStateOf(taps) }
        // A fixed month with no series or providers renders the same empty grid every time.
        AddRemoveEventsModal(
            displayedMonth = LocalDate(2025, 11, 2),
            seriesByDate = emptyMap(),
            providers = emptyList(),
            defaultProvider = EventProvider.NOTION,
            injectedTaps = tapsState.value,
            enableEventVariant = withVariant,
            onRequestClose = {},
            onSavePressed = {},
        )
    }
}

/**
 * Light previews use this background; dark ones use the other value.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun AddRemoveEventsModal_LightPreview() =
    OccurrencesPreview(lightSandColors, ThemeColourTransformer.Theme.LIGHT, withVariant = false)

@Preview(showBackground = true, backgroundColor = 0xFF1C1208)
@Composable
fun AddRemoveEventsModal_DarkPreview() =
    OccurrencesPreview(darkSandColors, ThemeColourTransformer.Theme.DARK, withVariant = false)

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun AddRemoveEventsModal_VariantPreview() =
    OccurrencesPreview(lightSandColors, ThemeColourTransformer.Theme.LIGHT, withVariant = true)

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun AddRemoveEventsModal_PendingChangesPreview() {
    OccurrencesPreview(
        lightSandColors,
        ThemeColourTransformer.Theme.LIGHT,
        withVariant = false,
        taps = PreviewTaps,
    )
}

@Preview(showBackground = true, backgroundColor = 0xFF1C1208)
@Composable
fun AddRemoveEventsModal_PendingChangesDarkVariantPreview() {
    OccurrencesPreview(
        darkSandColors,
        ThemeColourTransformer.Theme.DARK,
        withVariant = true,
        taps = PreviewTaps,
    )
}
