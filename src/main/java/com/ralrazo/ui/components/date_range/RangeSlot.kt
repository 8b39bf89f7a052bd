package com.ralrazo.ui.components.date_range

/**
 * Where a day sits inside the range being drawn.
 */
internal enum class RangeSlot { None, Start, Middle, End, Single }
