package com.ralrazo.ui.new_event

/** The three Hour fields. */
enum class HourField { Start, End, Duration }
