package com.ralrazo.ui.screens

/** The fixed tracks a row's content is laid out in. */
enum class RowSlot {
    /**
     * Reordering these entries changes their ordinals and the order of entries.
     */
    Glyph,
    Time,
    Title,
    Chip,
    Place,
    Marks,
    Trailing,
}
