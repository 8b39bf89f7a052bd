package com.ralrazo.ui.colours

/**
 * Locator for the learned title -> colour suggestion, so UI files depend only
 * on domain types (TitleColourModel / TitleColourSettings). The app registers
 * its concrete implementations here; a missing registration is null.
 */
object TitleColours {
    /** The title -> colour suggestion model, or null when none is registered. */
    var model: TitleColourModel? = null

    /** The settings implementation, held separately from [model]. */
    var settings: TitleColourSettings? = null
}
