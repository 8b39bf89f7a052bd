/*
 * Keeps one stored composable lambda that draws SingleDatePickerContent from fixed sample values.
 */
package com.ralrazo.ui.components.date_range

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import kotlinx.datetime.LocalDate

object ComposableSingletonsDateRangePickerSheet {

    /**
     * Passes 14 and 7 October 2026 with two no-op callbacks.
     */
    internal val singleDatePickerPreview: @Composable () -> Unit = {
        SingleDatePickerContent(
            LocalDate(2026, 10, 14),
            Color(4278751666L),
            LocalDate(2026, 10, 7),
            {},
            {},
        )
    }
}
