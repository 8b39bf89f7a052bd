package com.ralrazo.help

// The annotation view mode.
enum class AnnotationView {
    /** Annotate what is actually rendered on screen right now. */
    OnScreen,

    /**
     * Annotate the full set of things that could exist as content varies (e.g. a side slides away for short text),
     * so the user can see the real extent of that surface.
     */
    CouldAppear,
}
