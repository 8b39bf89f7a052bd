package com.ralrazo.ui.components.date_range

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.sheets.AppBottomSheet
import com.ralrazo.ui.util.asAccentOn
import kotlinx.datetime.LocalDate

private val SquareInset = 4.dp

private val CompactInset = 1.dp

/**
 * Date-range picker shown inside an app bottom sheet. The accent colour is adjusted
 * to stay readable on the page background before it is handed to the sheet content.
 */
@Composable
public fun DateRangePickerSheet(
    initialStart: LocalDate?,
    initialEnd: LocalDate?,
    accent: Color,
    today: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate, LocalDate) -> Unit,
) {
    val page = LocalCalendarColors.current.bg
    // Shadows the parameter so the content only gets the adjusted colour. Keyed on both inputs, so
    // it is recomputed when the page background changes.
    val accent = remember(accent, page) { accent.asAccentOn(page) }
    AppBottomSheet(
        onDismiss = onDismiss,
        title = "Dates",
        automationId = "screen.dates-sheet",
    ) {
        // The same onDismiss goes to the sheet and its content, so either can close it.
        DateRangePickerContent(
            initialStart = initialStart,
            initialEnd = initialEnd,
            accent = accent,
            today = today,
            onDismiss = onDismiss,
            onConfirm = onConfirm,
        )
    }
}
