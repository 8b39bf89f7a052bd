/*
 * Lays out a day cell at its full maximum size, with the first child, the day number, centred. An
 * optional second child, the badge, is centred on a point of the disc's upper-right edge.
 */
package com.ralrazo.ui.components.calendar_preview

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Centres the day number in the cell and places the optional badge on the disc's
 * upper-right edge.
 */
internal object DayDiscMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Children are measured with the minimum constraints dropped.
        val relaxed = constraints.copy(minWidth = 0, minHeight = 0)
        val face = measurables[0].measure(relaxed)
        val badge = measurables.getOrNull(1)?.measure(relaxed)
        // Taking the whole maximum size keeps the layout centre on the centre of the disc drawn
        // behind it.
        return layout(constraints.maxWidth, constraints.maxHeight) {
            val x = (constraints.maxWidth - face.width) / 2
            val y = (constraints.maxHeight - face.height) / 2
            face.place(x, y)
            badge?.let {
                // Same radius that discRadius gives for DayDiscInset, so the badge follows the
                // drawn disc.
                val radius = min(constraints.maxWidth, constraints.maxHeight) / 2f - DayDiscInset.toPx()
                val reach = radius * BadgeEdgeFraction
                // For example, a 100px cell, 10px inset and 14px badge give radius 40, reach about
                // 28.3, and bx 71.3, which rounds to 71.
                val bx = constraints.maxWidth / 2f + reach - it.width / 2f
                val by = constraints.maxHeight / 2f - reach - it.height / 2f
                it.place(bx.roundToInt(), by.roundToInt())
            }
        }
    }
}
