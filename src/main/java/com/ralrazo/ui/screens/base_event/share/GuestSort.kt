package com.ralrazo.ui.screens.base_event.share

/**
 * Which column the guest list is sorted by, and whether that column sorts [descending].
 */
internal data class GuestSort(val column: String = NAME, val descending: Boolean = false) {
    /** Tapping [tapped]: the same column flips its direction, another column sorts ascending. */
    fun toggled(tapped: String): GuestSort =
        if (tapped == column) copy(descending = !descending) else GuestSort(tapped)

    /**
     * The column holds one of these labels. The default sorts by NAME, ascending.
     */
    companion object {
        const val NAME = "Guest"
        const val REPLY = "Reply"
        const val CODE = "Ticket Code"
    }
}
