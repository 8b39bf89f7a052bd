package com.ralrazo.data

/**
 * What deleting a tag does with the events that carry it.
 */
enum class TagEventChoice {
    /** No event is deleted. */
    KeepEvents,

    /** Only the events that carry no other tag are deleted. */
    OnlyTagEvents,

    /** Every event carrying the tag is deleted. */
    AllEvents,
}
