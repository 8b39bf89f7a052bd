package com.ralrazo.models

/**
 * How a series stands to the others. A [Variant] changes some occurrences of its base; a
 * [SingleInstanceVariant] changes one; a [GroupBase] heads a group of shifts; a [Continuation]
 * carries a series on from a split date; an [InnerEvent] sits inside another item.
 */
enum class EventRelation {
    Standalone,
    Variant,
    SingleInstanceVariant,
    GroupBase,
    Continuation,
    InnerEvent,
}

/** How an inner event is placed in its host: on its own date, or at an offset from the host's start or end. */
enum class InnerEventAnchor {
    FixedDate,
    FromStart,
    FromEnd;

    /** Whether the inner event moves when its host's time or date changes. */
    val movesWithHost: Boolean get() = this != FixedDate
}
