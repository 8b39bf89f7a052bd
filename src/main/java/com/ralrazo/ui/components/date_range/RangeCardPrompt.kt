package com.ralrazo.ui.components.date_range

/**
 * The instruction line shown while a range is being picked: an optional [length], then the
 * instruction [message].
 *
 * [isProblem] marks a refusal; [showsAim] tells whether a start has been chosen, so the card
 * can show which end the next tap sets.
 */
data class RangeCardPrompt(
    val length: String?,
    val message: String,
    val isProblem: Boolean,
    val showsAim: Boolean,
) {
    /** Length and instruction joined for a screen-reader, length first. */
    val spoken: String get() = listOfNotNull(length, message).joinToString(" · ")
}
