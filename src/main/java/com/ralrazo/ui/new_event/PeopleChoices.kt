package com.ralrazo.ui.new_event

/**
 * The contacts chosen in the people access controls.
 *
 * @property canSee the contacts who may see the item
 * @property onCalendarOf the contacts on whose calendar the item is
 * @property editableBy the contacts who may edit the item
 * @property resendTo the contacts to send the item to again
 */
data class PeopleChoices(
    val canSee: Set<String>,
    val onCalendarOf: Set<String> = emptySet(),
    val editableBy: Set<String> = emptySet(),
    val resendTo: Set<String> = emptySet(),
)
