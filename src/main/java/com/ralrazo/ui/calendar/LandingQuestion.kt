package com.ralrazo.ui.calendar

/** The question asked when an edit lands. */
enum class LandingQuestion {
    /**
     * Declaration order sets ordinals and values() order, so reordering shifts both.
     */
    ConfirmHours,
    EveryOrJustThisOne,
    MoveJustThisOne,
}
