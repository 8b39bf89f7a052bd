package com.ralrazo.ui.screens.event_group

import com.ralrazo.CalendarState
import com.ralrazo.drafts.GroupWizardSnapshot
import kotlinx.coroutines.delay

/** Waits 400 ms, then saves the group wizard's draft. */
internal suspend fun saveGroupAfterDelay(
    state: CalendarState,
    wizard: EventGroupWizardState,
    snapshot: GroupWizardSnapshot,
) {
    // delay is cancellable, so cancelling during the wait skips the save.
    delay(400)
    state.draftKeeper.saveGroup(wizard)
}
