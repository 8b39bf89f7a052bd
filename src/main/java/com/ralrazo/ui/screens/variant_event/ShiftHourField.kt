package com.ralrazo.ui.screens.variant_event

/** The three hour fields of a shift. */
enum class ShiftHourField { Start, End, Duration }
