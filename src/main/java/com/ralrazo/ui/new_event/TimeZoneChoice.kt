package com.ralrazo.ui.new_event

/** One zone a name may mean, with its label. */
data class TimeZoneChoice(val label: String, val zone: String)
