package com.ralrazo.ui.screens.sharing

import com.ralrazo.sharing.storage.SharedCalendarStore

/**
 * A removal to announce: the shared calendar store it concerns and the names of the people
 * involved.
 */
class RemovalAnnouncement(
    val store: SharedCalendarStore,
    val names: List<String>,
)
