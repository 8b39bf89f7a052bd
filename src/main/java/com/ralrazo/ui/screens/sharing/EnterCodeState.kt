package com.ralrazo.ui.screens.sharing

sealed interface EnterCodeState {
    data object Editing : EnterCodeState

    data object Connecting : EnterCodeState

    /** Wrong code, with the number of tries left. */
    data class WrongCode(val triesLeft: Int) : EnterCodeState

    data object NotFound : EnterCodeState

    data object Undelivered : EnterCodeState

    data object CalendarFull : EnterCodeState
}
