package com.ralrazo.ui.screens.sharing

/**
 * A person the calendar is shared with. [name] is the display name to show,
 * [ownName] and [localName] are the optional name sources it may come from.
 */
data class SharedWithPerson(
    val id: String,
    val name: String,
    val syncStatus: String,
    val isActive: Boolean,
    val ownName: String? = null,
    val localName: String? = null,
    val isPaused: Boolean = false
)
