/*
 * Holds three integer spacing values, chip, chipGap and foot, as one group.
 */
package com.ralrazo.ui.calendar

internal class RowSpacing(
    val chip: Int,
    val chipGap: Int,
    val foot: Int
)
