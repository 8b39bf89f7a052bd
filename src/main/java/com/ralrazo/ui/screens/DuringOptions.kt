package com.ralrazo.ui.screens

/**
 * Segmented control keys for the "After event starts / Before event ends" selector.
 */
enum class DuringOptions {
    /**
     * There are exactly two entries, so the selector is a binary choice.
     */
    AfterEventStarts,
    BeforeEventEnds,
}
