/*
 * Lays out one row of children tagged with RowSlot layout ids: glyph, time, title and chips go
 * left to right, while trailing, marks and place are packed from the right edge inward. Width is
 * handed out in this order: glyph and trailing, then a reserved time column and the marks, then
 * the title, then chips, and lastly place. Every child is centred vertically.
 */
package com.ralrazo.ui.screens

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * TEK satırlık düzen:
 * [Glyph] [Time] [Title] [chip…] … [Place] [Marks][Trailing]
 * [OneLineRow] kapsamı.
 */
internal object OneLineRowMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val totalWidth = constraints.maxWidth
        val headGap = 8.dp.roundToPx()
        val columnGap = 16.dp.roundToPx()
        val maxTimeColumn = 150.dp.roundToPx()
        val maxPlaceColumn = 250.dp.roundToPx()
        val minPlaceColumn = 90.dp.roundToPx()
        val unconstrained = Constraints()

        // Glyph, Trailing, Time, Title and Marks are required, because first throws when one is
        // missing; Place and chips may be absent.
        val glyph = measurables.first { it.layoutId == RowSlot.Glyph }.measure(unconstrained)
        val trailing = measurables.first { it.layoutId == RowSlot.Trailing }.measure(unconstrained)
        val time = measurables.first { it.layoutId == RowSlot.Time }
        val title = measurables.first { it.layoutId == RowSlot.Title }
        val extraChips = measurables.filter { it.layoutId == RowSlot.Chip }
        val place = measurables.firstOrNull { it.layoutId == RowSlot.Place }
        val metaRow = measurables.first { it.layoutId == RowSlot.Marks }

        val titleWant = title.maxIntrinsicWidth(constraints.maxHeight)
        val metaRowWant = metaRow.maxIntrinsicWidth(constraints.maxHeight)
        val fixedWidth = glyph.width + columnGap + trailing.width
        var showMetaRow = metaRowWant > 0
        var showTime = true
        // Re-evaluated on each call, so it follows the flags as they flip; the time column always
        // reserves its full 150dp.
        fun titleRoom() = totalWidth - fixedWidth -
            (if (showTime) maxTimeColumn else 0) -
            (if (showMetaRow) metaRowWant + columnGap else 0)
        // Başlık sığmazsa önce işaretler, ardından saat gizlenir.
        if (titleRoom() < titleWant && showMetaRow) showMetaRow = false
        // At 1px per dp, take a 400px row, 24px glyph and trailing, 40px marks and a 200px title:
        // room is 400-64-150-56=130. Dropping the marks gives 186, which is still short, so the
        // time goes too, giving 336.
        if (titleRoom() < titleWant && showTime) showTime = false

        // If room is negative it is clamped to 0, so the title can be measured at zero width.
        val titlePlaceable = title.measure(
            Constraints(maxWidth = titleWant.coerceIn(0, titleRoom().coerceAtLeast(0))),
        )

        var remaining = titleRoom() - titlePlaceable.width
        var extraPlaceables: List<Placeable>
        // Chips are tried in order, each costing headGap plus its intrinsic width; one that does
        // not fit is skipped without ending the loop, so a narrower later chip can still show.
        fun chipsUpTo(limit: Int): List<Placeable> {
            var left = remaining
            val pick = ArrayList<Placeable>()
            for (chip in extraChips.take(limit)) {
                val want = chip.maxIntrinsicWidth(constraints.maxHeight)
                if (left < headGap + want) continue
                left -= headGap + want
                pick.add(chip.measure(unconstrained))
            }
            remaining = left
            return pick
        }
        extraPlaceables = chipsUpTo(extraChips.size)
        // Place needs at least the gap plus 90dp; at 1px per dp with 200 left, it gets min(184,
        // 250)=184 wide.
        val placePlaceable = place?.let {
            if (remaining < columnGap + minPlaceColumn) return@let null
            val width = (remaining - columnGap).coerceAtMost(maxPlaceColumn)
            remaining -= columnGap + width
            it.measure(Constraints(maxWidth = width))
        }

        val markPlaceable = if (showMetaRow) metaRow.measure(unconstrained) else null
        val timePlaceable = if (showTime) {
            time.measure(Constraints(maxWidth = maxTimeColumn))
        } else {
            null
        }

        val all = listOfNotNull(
            glyph, timePlaceable, titlePlaceable, placePlaceable,
            markPlaceable, trailing,
        ) + extraPlaceables
        val height = maxOf(constraints.minHeight, all.maxOf { it.height })
        fun Placeable.placeAt(scope: Placeable.PlacementScope, x: Int) {
            with(scope) { this@placeAt.placeRelative(x, (height - this@placeAt.height) / 2) }
        }
        return layout(totalWidth, height) {
            var x = 0
            glyph.placeAt(this, x)
            x += glyph.width + columnGap
            timePlaceable?.let {
                it.placeAt(this, x)
                // Advances by the whole column rather than the time's own width, so the title
                // starts at a fixed offset.
                x += maxTimeColumn
            }
            titlePlaceable.placeAt(this, x)
            x += titlePlaceable.width
            extraPlaceables.forEach {
                x += headGap
                it.placeAt(this, x)
                x += it.width
            }
            var right = totalWidth
            right -= trailing.width
            trailing.placeAt(this, right)
            markPlaceable?.let {
                right -= it.width
                it.placeAt(this, right)
                right -= columnGap
            }
            placePlaceable?.let {
                right -= it.width
                it.placeAt(this, right)
            }
        }
    }
}
