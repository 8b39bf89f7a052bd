package com.ralrazo.ui.new_event

/** One clickable suggestion row inside a resolver sheet: its label, clock text and the form state it leads to. */
data class HourAnswer(val label: String, val clock: String, val form: NewEventFormState)
