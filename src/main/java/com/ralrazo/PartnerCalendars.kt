package com.ralrazo

import com.ralrazo.models.SharingMember

/**
 * Loads the sharing members offered as partner calendars.
 */
internal suspend fun partnerCalendars(state: CalendarState): List<SharingMember> =
    state.repository.getSharingMembers()
