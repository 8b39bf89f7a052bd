/*
 * Five guest filter constants, each carrying a fixed label string set in its constructor.
 */
package com.ralrazo.ui.screens.base_event.share

internal enum class GuestFilter(val label: String) {
    Everyone("Everyone"),
    Going("Going"),
    NotReplied("Not Replied"),
    CantMakeIt("Can't Make It"),
    NotSent("Not Sent"),
}
