package com.ralrazo.ui.screens.variant_event

/** Where one of a shift's hour fields comes from. */
enum class HourSource {
    /** The shift states this hour itself. */
    Stated,

    /** The shift doesn't state it — carried over from a level above it. */
    Inherited,

    /** Computed from the other fields, e.g. an end hour from a start hour and a duration. */
    Derived,

    /** Nothing gives this hour. */
    Missing,
}
