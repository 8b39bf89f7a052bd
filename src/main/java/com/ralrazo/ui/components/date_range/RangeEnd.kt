package com.ralrazo.ui.components.date_range

/**
 * Which end of a span is being set, or which field the keyboard path is typing into.
 */
enum class RangeEnd { Start, End }
