package com.ralrazo.ui.components.date_range

/**
 * Which end of the range the picker is aiming at.
 */
private enum class RangeTarget { Start, End }
