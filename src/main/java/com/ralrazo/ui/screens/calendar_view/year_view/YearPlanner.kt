package com.ralrazo.ui.screens.calendar_view.year_view

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.layout.LayoutCoordinates
import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate

/**
 * Reports the hovered day of this planner row until the coroutine is cancelled.
 */
private suspend fun AwaitPointerEventScope.trackHover(
    columns: Int,
    days: Array<LayoutCoordinates?>,
    row: PlannerRowModel,
    month: Month,
    hovering: State<() -> LocalDate?>,
    reportHover: State<(Triple<LocalDate, Rect, LayoutCoordinates>?) -> Unit>,
) {
    while (true) {
        // The Initial pass sees each event before the row's children handle it.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val at = event.changes.firstOrNull()?.position
        val col =
            if (event.type == PointerEventType.Exit || at == null ||
                at.x < 0 || at.y < 0 || at.x >= size.width || at.y >= size.height
            ) {
                null
            } else {
                (at.x / size.width * columns).toInt().coerceIn(0, columns - 1)
            }
        // Only days of this row's own month count as hovered.
        val date = col?.let { row.dates[it] }?.takeIf { it.monthNumber == month.month }
        // A move within the already-hovered day reports nothing new.
        if (date != null && date == hovering.value()) continue
        // The first day's coordinates are the reference for every cell. Until they are laid out,
        // hover is cleared.
        val coordinates = days[0]
        reportHover.value(
            if (date == null || coordinates == null) {
                null
            } else {
                // date is non-null only when col is.
                Triple(date, cellRect(col!!, columns, size.width, size.height), coordinates)
            },
        )
    }
}
