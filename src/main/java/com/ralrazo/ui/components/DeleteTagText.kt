/*
 * Builds the wording for a popup that deletes a tag: the title, the button labels, and one
 * explaining sentence for each TagEventChoice. choiceName and explanation map the same three
 * choices to a label and a sentence. The sentences use the withTag and onlyThisTag counts from
 * TagEventCounts and switch between "event" and "events" by count.
 */
package com.ralrazo.ui.components

import com.ralrazo.data.TagEventChoice
import com.ralrazo.data.TagEventCounts

/**
 * The exact words behind a tag deletion: the popup's title, its buttons, and the plain-English line
 * that explains each of them.
 */
object DeleteTagText {
    fun title(tagName: String): String = "Delete The Tag $tagName?"

    /** The tail of the sentence that states how many events carry the tag. */
    fun eventsAndQuestion(withTag: Int): String {
        val noun = if (withTag == 1) "event" else "events"
        // The leading space lets this follow a bare count, e.g. "3" + " events. Do you also
        // wish…".
        return " $noun. Do you also wish to delete this tag's events?"
    }

    fun deletedCount(count: Int): String = "($count Deleted)"

    fun choiceName(choice: TagEventChoice): String =
        when (choice) {
            TagEventChoice.KeepEvents -> NO
            TagEventChoice.OnlyTagEvents -> ONLY_THIS_TAG
            TagEventChoice.AllEvents -> ALL_EVENTS
        }

    fun explanation(choice: TagEventChoice, tagName: String, counts: TagEventCounts): String =
        when (choice) {
            TagEventChoice.KeepEvents -> keepExplanation(tagName, counts.withTag)
            TagEventChoice.OnlyTagEvents -> onlyExplanation(tagName, counts)
            TagEventChoice.AllEvents -> "Deletes every event that has $tagName, including ones with other tags."
        }

    private fun keepExplanation(tagName: String, withTag: Int): String =
        if (withTag == 1) {
            "Keep the event; $tagName is only removed from it."
        } else {
            "Keep all $withTag events; $tagName is only removed from them."
        }

    private fun onlyExplanation(tagName: String, counts: TagEventCounts): String {
        val only = counts.onlyThisTag
        // Returning early means the popup never shows "Deletes the 0 events".
        if (only == 0) {
            return "No event has $tagName as its only tag."
        }
        val deletes = "Deletes the ${events(only)} where $tagName is the only tag"
        // others is the number of tagged events that also carry other tags: withTag 5 and
        // onlyThisTag 2 give "Deletes the 2 events where X is the only tag; the other 3 stay."
        return when (val others = counts.withTag - only) {
            0 -> "$deletes."
            1 -> "$deletes; the other 1 stays."
            else -> "$deletes; the other $others stay."
        }
    }

    private fun events(count: Int): String =
        "$count ${if (count == 1) "event" else "events"}"

    const val DELETE_TAG: String = "Delete Tag"
    const val CANNOT_UNDO: String = "This cannot be undone."
    const val IS_ON: String = " is on "
    const val NO: String = "No"
    const val ONLY_THIS_TAG: String = "Only Events With Just This Tag"
    const val ALL_EVENTS: String = "All Events With This Tag"
}
