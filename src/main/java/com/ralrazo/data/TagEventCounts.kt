package com.ralrazo.data

/**
 * What a tag deletion would do to events scheduled with it: how many carry the tag, and how many carry
 * it *only*.
 */
data class TagEventCounts(
    /** Events using the tag, however many other tags they carry too. */
    val withTag: Int,
    /** Events whose only tag is this one. */
    val onlyThisTag: Int,
) {
    /** Whether any event uses the tag. */
    val hasEvents: Boolean get() = withTag > 0

    /** How many events the given choice would delete. */
    fun deletedBy(choice: TagEventChoice): Int = when (choice) {
        TagEventChoice.KeepEvents -> 0
        // Events that also carry other tags survive; with withTag 5 and onlyThisTag 2, this
        // deletes 2 and AllEvents deletes 5.
        TagEventChoice.OnlyTagEvents -> onlyThisTag
        TagEventChoice.AllEvents -> withTag
    }

    companion object {
        val NONE = TagEventCounts(withTag = 0, onlyThisTag = 0)
    }
}
