package com.ralrazo.ui.new_event

import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.ThemeColourTransformer

/**
 * Builds the submitted draft from the form and hands it to [onAddInnerEvent]; does nothing if no
 * draft could be built.
 */
internal fun submitInnerEvent(
    state: NewEventFormState,
    availableTags: List<EventTag>,
    theme: ThemeColourTransformer.Theme,
    onAddInnerEvent: (EventDraft) -> Unit
) {
    // Logged before building, so attempts that build no draft are logged too.
    Logger.debug(LogTags.INNER_EVENT, "submitInnerEvent -- Submitting inner event with availableTagCount=${availableTags.size}")
    // A null draft returns here, and onAddInnerEvent is not called.
    val built = buildSubmittedDraft(state, availableTags, theme) ?: return

    onAddInnerEvent(built)
}
