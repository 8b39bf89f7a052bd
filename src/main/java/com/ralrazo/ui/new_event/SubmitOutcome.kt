package com.ralrazo.ui.new_event

import com.ralrazo.data.RuleLoop
import com.ralrazo.data.UnseenReference

/** The result of a submit attempt. */
sealed interface SubmitOutcome {
    /** The submit went through. */
    data object Submitted : SubmitOutcome

    /** Refused, with a message to show. */
    data class Blocked(val message: String) : SubmitOutcome

    /** Refused because the event refers to the events in [refs]. */
    data class NamesOthersEvents(val refs: List<UnseenReference>) : SubmitOutcome

    /** Refused because the submit would form the rule [loop]. */
    data class InACircle(val loop: RuleLoop) : SubmitOutcome

    /** Nothing happened and nothing needs to be shown. */
    data object Ignored : SubmitOutcome
}
