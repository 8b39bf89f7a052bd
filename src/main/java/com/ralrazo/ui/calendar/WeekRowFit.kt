package com.ralrazo.ui.calendar

/*
 * Spacing and height rules for the event lanes of a week row.
 */

private const val OverflowChipDp = 14
private const val TightOverflowChipDp = 10
private const val TightOverflowGapDp = 2
private const val TightBottomPaddingDp = 3

// Spacing used when the row has room to spare.
internal fun roomySpacing(scale: Float): RowSpacing = RowSpacing(
    scaled(OverflowChipDp, scale),
    scaled(3, scale),
    scaled(4, scale),
)

// Spacing used when lanes compete for room.
internal fun tightSpacing(scale: Float): RowSpacing = RowSpacing(
    scaled(TightOverflowChipDp, scale),
    scaled(TightOverflowGapDp, scale),
    scaled(TightBottomPaddingDp, scale),
)

/** Lane 0's top offset, from the top of the week cell. */
private fun lane0Dp(largeText: Boolean, scale: Float) = scaled(if (largeText) Lane0YLargeDp else Lane0YDp, scale)

/**
 * The shortest a week row may be rendered with lane 0 on screen. Always uses
 * the **tight** spacing.
 */
fun leastWeekRowHeightDp(largeText: Boolean = false, scale: Float = 1f): Int {
    val tight = tightSpacing(scale)
    // Before scaling this sums 28 + 14 + 2 + 10 + 3 = 57 dp, or 65 dp with large text.
    return lane0Dp(largeText, scale) + scaled(14, scale) + tight.chipGap + tight.chip + tight.foot
}

/**
 * Lays out a week row's lanes. When [rowHeightDp] is given the lanes are fitted
 * to that height; when it is null the row is laid out at its floor height.
 *
 * [foldTitle] is handed to the fitter; the identity function means "no folding".
 */
fun fitWeekRow(
    lanes: LaneAssignment,
    rowHeightDp: Float? = null,
    largeText: Boolean = false,
    scale: Float = 1f,
    columns: Int = 7,
    foldTitle: (EventSegment) -> EventSegment = { it },
): WeekRowLayout {
    val fitter = WeekRowFitter(lanes, lane0Dp(largeText, scale), scale, columns, foldTitle)
    // fitTo runs before layout so the layout reflects the fitted lanes.
    if (rowHeightDp != null) {
        fitter.fitTo(rowHeightDp)
    }
    val floorDp = scaled(if (largeText) 88 else 72, scale)
    // A fitted row passes 0 as the floor, so only a row laid out without rowHeightDp gets the 72
    // dp floor, or 88 dp with large text.
    return fitter.layout(if (rowHeightDp == null) floorDp else 0)
}
