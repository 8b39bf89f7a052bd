package com.ralrazo.ui.screens.sharing

/**
 * What to say about this phone having been taken off a shared calendar: the names of the
 * people it was shared with, and whether we are [waiting] for their phones.
 */
data class RemovedPhoneNotice(
    val names: List<String>,
    val waiting: Boolean,
)
