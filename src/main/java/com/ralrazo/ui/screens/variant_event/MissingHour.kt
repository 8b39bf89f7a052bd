package com.ralrazo.ui.screens.variant_event

/** Which required value an event is missing. */
enum class MissingHour {
    /** No start time. */
    Start,

    /** No duration. */
    Duration,
}
