/*
 * Saves a partner name through the state's repository, passing the whole object rather than its
 * name.
 */
package com.ralrazo.ui.screens

import com.ralrazo.CalendarState
import com.ralrazo.categories.PartnerName

internal suspend fun savePartnerName(state: CalendarState, name: PartnerName) {
    state.repository.savePartnerName(name)
}
