package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.ui.unit.Dp

// The week view's widths under the names other screens write. A file of their own, since a
// top-level property's JVM getter takes its name from the property (getDateColWidth for both).

/** [DateColWidth]. */
val dateColWidth: Dp = DateColWidth

/** [DateColWidthWide]. */
val dateColWidthWide: Dp = DateColWidthWide

/** [HourWidth], the default width of one hour. */
val hourWidth: Dp = HourWidth
