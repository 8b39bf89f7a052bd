package com.ralrazo.ui.components.date_range

/**
 * Which end of the range the picker is aiming at.
 */
internal enum class RangeTarget { Start, End }
