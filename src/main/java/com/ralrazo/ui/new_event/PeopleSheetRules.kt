package com.ralrazo.ui.new_event

import com.ralrazo.models.SharingMember

/**
 * The rules of the People sheet, lifted out of the composable so they
 * can be exercised without a tree.
 *
 * 1. A person who can't see an event isn't on its calendar, can't edit
 *    it and isn't resent it.
 * 2. Putting a person who declined back on the calendar marks them to be
 *    resent the invitation.
 */
internal object PeopleSheetRules {

    // The moment someone may not see an event, they leave the calendar,
    // the editors and the resend list too.
    fun toggleCanSee(choices: PeopleChoices, id: String): PeopleChoices =
        if (id in choices.canSee) {
            choices.copy(
                canSee = choices.canSee - id,
                onCalendarOf = choices.onCalendarOf - id,
                editableBy = choices.editableBy - id,
                /* can't be resent an event they can't see */
                resendTo = choices.resendTo - id,
            )
        } else {
            // Seeing again restores nothing else; calendar, editing and resend must each be picked
            // again.
            choices.copy(canSee = choices.canSee + id)
        }

    // A declined person put on the calendar is checked to be resent the
    // invitation; taking them off clears that with it.
    fun toggleOnCalendar(choices: PeopleChoices, id: String, declined: Boolean): PeopleChoices =
        if (id in choices.onCalendarOf) {
            choices.copy(
                onCalendarOf = choices.onCalendarOf - id,
                resendTo = choices.resendTo - id,
            )
        } else {
            choices.copy(
                onCalendarOf = choices.onCalendarOf + id,
                resendTo = if (declined) choices.resendTo + id else choices.resendTo,
            )
        }

    /**
     * Leaves canSee untouched either way.
     */
    fun toggleEditable(choices: PeopleChoices, id: String): PeopleChoices =
        if (id in choices.editableBy) {
            choices.copy(editableBy = choices.editableBy - id)
        } else {
            choices.copy(
                editableBy = choices.editableBy + id,
            )
        }

    fun summary(members: List<SharingMember>, canSee: Set<String>): String {
        // Names keep the order of members; ids in canSee with no matching member aren't counted.
        val names = members.filter { it.memberId in canSee }.map { it.displayName }
        return when {
            names.isEmpty() -> "Only Me"
            // Three or more names show the first two and a count, e.g. five names give "A, B +3".
            names.size <= 2 -> names.joinToString(", ")
            else -> names.take(2).joinToString(", ") + " +" + (names.size - 2)
        }
    }
}
