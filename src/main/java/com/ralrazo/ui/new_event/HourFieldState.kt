package com.ralrazo.ui.new_event

/** Whether a time field was stated by the user, derived from the other fields, or left blank. */
enum class HourFieldState { Stated, Derived, Blank }
