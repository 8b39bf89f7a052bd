package com.ralrazo.ui.components.inputs

/** One slot on the dial: a single entry, or a pair of entries. */
sealed interface DialSlot {
    /**
     * Both variants are data classes, so slots holding equal entries compare equal.
     */
    data class Single(val entry: RingEntry) : DialSlot
    data class Twin(val first: RingEntry, val second: RingEntry) : DialSlot
}
