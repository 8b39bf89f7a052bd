package com.ralrazo.ui.screens.base_event

/** What a repeating event's clock edit changes. */
enum class TimeEditScope {
    EveryEvent,
    ThisAndFuture,
    JustThisOne,
}
