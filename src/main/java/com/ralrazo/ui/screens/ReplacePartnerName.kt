/*
 * Replaces a stored partner name in two suspending steps: first removing the old entry by name,
 * then saving the new one.
 */
package com.ralrazo.ui.screens

import com.ralrazo.CalendarState
import com.ralrazo.categories.PartnerName

internal suspend fun replacePartnerName(state: CalendarState, old: PartnerName, new: PartnerName) {
    state.repository.removePartnerName(old.name)
    state.repository.savePartnerName(new)
}
