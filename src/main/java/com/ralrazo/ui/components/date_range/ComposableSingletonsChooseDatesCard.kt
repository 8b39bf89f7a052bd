/*
 * Keeps one stored composable lambda that draws ChooseDatesCard from fixed sample values, with no
 * live state.
 */
package com.ralrazo.ui.components.date_range

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate

object ComposableSingletonsChooseDatesCard {

    /**
     * Supplies a 12–24 November 2026 range ending at RangeEnd.End, that month, 16 November, six
     * no-op callbacks and a 380 dp width.
     */
    internal val chooseDatesCardPreview: @Composable () -> Unit = {
        ChooseDatesCard(
            RangeSelection(LocalDate(2026, 11, 12), LocalDate(2026, 11, 24), RangeEnd.End),
            Month(11, 2026),
            LocalDate(2026, 11, 16),
            Color(4283722638L),
            {},
            {},
            {},
            {},
            {},
            {},
            Modifier.width(380.dp),
        )
    }
}
