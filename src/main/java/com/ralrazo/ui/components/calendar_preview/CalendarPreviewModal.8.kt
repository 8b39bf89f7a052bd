/*
 * Renders the calendar preview modal in Android Studio previews. Two previews show the input-mode
 * body with the light and the dark color sets, and one shows the full modal with its overlap
 * warning on. Each wraps its content in CalendarTheme and needs no runtime state.
 */
package com.ralrazo.ui.components.calendar_preview

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.ralrazo.CalendarColors

// Preview Composables
// ---------------------------------------------------------------------------

/** Preview of modal body in input-mode. */
@Preview(
    name = "Modal – Input Mode (Light)",
    widthDp = 360,
    heightDp = 760,
    showBackground = true,
)
@Composable
fun CalendarPreviewModal_InputModePreview() {
    CalendarTheme {
        InputModePreview(colors = CalendarColors.Light)
    }
}

/**
 * The ARGB background color is fully opaque, so the dark colors are drawn on a dark canvas.
 */
@Preview(
    name = "Modal – Input Mode (Dark)",
    widthDp = 360,
    heightDp = 760,
    showBackground = true,
    backgroundColor = 0xFF1C1C1E,
)
@Composable
fun CalendarPreviewModal_InputModeDarkPreview() {
    CalendarTheme {
        InputModePreview(colors = CalendarColors.Dark)
    }
}

/** Preview of modal with overlap warning. */
@Preview(
    name = "Modal – Overlap Warning",
    widthDp = 360,
    heightDp = 800,
    showBackground = true,
)
@Composable
fun CalendarPreviewModal_OverlapPreview() {
    CalendarTheme {
        // The state forces the modal visible with the overlap warning on. The callbacks use their
        // default constructor, so no handlers are passed in.
        CalendarPreviewModal(
            state = CalendarPreviewUiState(
                visible = true,
                durationSelected = CalendarPreviewDuration.THREE_HOURS,
                startTime = "14:00",
                overlapWarningVisible = true,
                isSaving = false,
            ),
            callbacks = CalendarPreviewCallbacks(),
            colors = CalendarColors.Light,
        )
    }
}
