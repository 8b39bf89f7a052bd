package com.ralrazo

import com.ralrazo.sharing.eventlink.ReceivedEvent

/**
 * Records the answer to a received invite, then closes unless the answer is "GOING".
 */
internal suspend fun answerInvite(state: CalendarState, received: ReceivedEvent, onClose: () -> Unit, answer: String, name: String) {
    state.answerInviteCopy(received, answer, name)
    // Case-sensitive: any answer other than exactly GOING closes, after saving.
    if (answer != "GOING") {
        onClose()
    }
}
