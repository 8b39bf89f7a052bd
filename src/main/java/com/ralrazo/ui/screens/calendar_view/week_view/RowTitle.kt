package com.ralrazo.ui.screens.calendar_view.week_view

/**
 * The painted title for one row.
 *
 * @property span The span this title belongs to.
 * @property top Top edge of the title's extent.
 * @property bottom Bottom edge of the title's extent.
 * @property isReminder Whether this row is a reminder row.
 */
data class RowTitle(
    val span: TitleSpan,
    val top: Float,
    val bottom: Float,
    val isReminder: Boolean,
)
