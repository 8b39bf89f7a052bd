/*
 * Label levels, from title with full time range down to title only.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

enum class EventLabelDisplay {
    TitleAndFullRange,
    TitleAndStart,
    TitleOnly,
}
