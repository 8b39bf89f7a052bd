package com.ralrazo.ui.new_event

import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.ThemeColourTransformer

/** Submits a variant: builds its draft and hands it to [onAddVariant], without creating the event. */
fun submitVariantEvent(
    state: NewEventFormState,
    availableTags: List<EventTag>,
    theme: ThemeColourTransformer.Theme,
    onAddVariant: (draft: EventDraft) -> Unit
) {
    // No title, question, circle or repeat-create check runs here. Whatever draft can be built is
    // handed over, and the variant can be added more than once.
    Logger.debug(LogTags.INNER_EVENT, "submitVariantEvent -- Submitting variant event with availableTagCount=${availableTags.size}"
    )
    // No draft could be built: nothing is handed over.
    val draft = buildSubmittedDraft(state, availableTags, theme) ?: return
    onAddVariant(draft)
}
