package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

// Geometry and style constants shared across the week view.

// Fixed column widths for the glued date+all-day block.
val DateColWidth: Dp = 64.dp
val DateColWidthWide: Dp = 86.dp

// Height of the sticky time-axis column-header row (day labels + day numbers).
val HeaderHeight: Dp = 40.dp

// Reduced header height used in landscape.
val HeaderHeightShort: Dp = 26.dp

// Default row height; also the anchor for [weekTypeScaleFor].
val DefaultRowHeight: Dp = 72.dp

// Minimum row height.
val MinRowHeight: Dp = 44.dp

// Reduced minimum row height used in landscape.
val MinRowHeightShort: Dp = 28.dp

// Screen width threshold for the wide layout.
val WideScreenWidth: Dp = 600.dp

// Fallback height for the filter handle when it has not been measured.
val FilterHandleHeightFallback: Dp = 44.dp

// Scale factor for the week-view header text, provided as a CompositionLocal.
// Defaults to 1.0 so previews fall back to the base size.
val LocalWeekTypeScale = compositionLocalOf { 1f }

// Header height for the given orientation.
fun timeHeaderHeightFor(landscape: Boolean): Dp = if (landscape) HeaderHeightShort else HeaderHeight

// Minimum row height for the given orientation.
fun minRowHeightFor(landscape: Boolean): Dp = if (landscape) MinRowHeightShort else MinRowHeight

// Linear mapping from the row height to the header text scale, anchored at [DefaultRowHeight]
// and clamped to 1..2.
fun weekTypeScaleFor(rowHeight: Dp): Float =
    (rowHeight / DefaultRowHeight).coerceIn(1f, 2f)

// Height of the all-day lane.
val LaneHeight: Dp = 40.dp

// Height of the all-day event band.
val AllDayEventBandHeight: Dp = 20.dp

// Default width of one hour column.
val HourWidth: Dp = 44.dp

// Total scrollable day width: 24 hours at the default hour width.
val TotalDayWidth: Dp = HourWidth * 24

// Current hour width, provided as a CompositionLocal; defaults to [HourWidth].
val LocalHourWidth = compositionLocalOf { HourWidth }

// The hour scrolled to when the timetable first opens.
const val InitialScrollHour = 8

// Corner radius, padding and inset for event blocks in the timetable.
val EventCornerRadius: Dp = 9.dp
val EventPadding: Dp = 2.dp
val EventInset: Dp = 4.dp

// Fixed red used for the now-line, regardless of theme/tag.
val NowLineColor = Color(0xFFFF4040)

// Fraction of an event block's height used for the session strip; the strip never falls
// below [MinSessionStripHeight].
const val SessionStripFraction = 0.30f
/**
 * Example: a 40dp block gives 0.30 × 40 = 12dp, which is under this floor, so the strip is 15dp.
 * The fraction takes over only from 15 / 0.30 = 50dp of block height upward.
 */
val MinSessionStripHeight: Dp = 15.dp

// Minimum width of an event pill.
val MinPillWidth: Dp = 24.dp
