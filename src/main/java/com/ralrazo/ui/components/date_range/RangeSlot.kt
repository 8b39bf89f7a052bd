package com.ralrazo.ui.components.date_range

/**
 * Where a day sits inside the range being drawn.
 */
private enum class RangeSlot { None, Start, Middle, End, Single }
