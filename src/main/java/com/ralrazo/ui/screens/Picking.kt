package com.ralrazo.ui.screens

/** Which value the picker is currently choosing. */
internal enum class Picking {
    /**
     * Only one value is picked at a time; each entry names it.
     */
    Zone,
    FromDate,
    UntilDate,
}
