/*
 * Removes a partner name from the state's repository, matching by its name string alone.
 */
package com.ralrazo.ui.screens

import com.ralrazo.CalendarState
import com.ralrazo.categories.PartnerName

internal suspend fun removePartnerName(state: CalendarState, name: PartnerName) {
    state.repository.removePartnerName(name.name)
}
