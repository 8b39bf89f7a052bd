package com.ralrazo.drafts

import com.ralrazo.ui.new_event.NewEventFormState

/**
 * The result of restoring a saved form state.
 *
 * [opened] is the snapshot the form was opened from, or null when there is none.
 */
data class RestoredForm(
    val form: NewEventFormState,
    val opened: EventFormSnapshot?,
)
