package com.ralrazo.assistant

/**
 * What was to be done to the named occurrence, used to word the refusal messages.
 */
internal enum class OccurrenceAction(internal val verb: String, internal val nothingDone: String) {
    /**
     * The verb completes "which one to …"; nothingDone is a full sentence.
     */
    Delete("delete", "Nothing has been deleted."),
    Change("change", "Nothing has been changed."),
}
