package com.ralrazo.ui.screens

/**
 * The tag form's modal layer: the pickers and the option sheets, kept in
 * a single slot so only one of them is open at a time.
 */
sealed interface TagOverlay {
    /** Any of the option sheets — see [TagOptionSheet]. */
    data class Option(val sheet: TagOptionSheet) : TagOverlay
    /**
     * Pickers share the single slot with the sheets, so only one of either is open.
     */
    data object Repeat : TagOverlay
    data object StartTimePicker : TagOverlay
    data object EndTimePicker : TagOverlay
    data object DurationPicker : TagOverlay
}
