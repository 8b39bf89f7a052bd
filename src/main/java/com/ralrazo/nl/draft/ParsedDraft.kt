package com.ralrazo.nl.draft

import com.ralrazo.ui.new_event.NewEventFormState

/**
 * A parsed draft for the new event form.
 *
 * @property caveats notes on what was guessed or left out.
 * @property tagNames tag names found in the text.
 * @property links links found in the text.
 * @property phones phone numbers found in the text.
 */
data class ParsedDraft(
    val form: NewEventFormState,
    val caveats: List<String>,
    val tagNames: List<String> = emptyList(),
    val links: List<String> = emptyList(),
    val phones: List<String> = emptyList(),
)
