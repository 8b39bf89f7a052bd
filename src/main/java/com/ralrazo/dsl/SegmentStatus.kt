package com.ralrazo.dsl

/**
 * Whether a segment is in effect, starts later, or has ended.
 */
enum class SegmentStatus {
    InEffect,

    StartsLater,

    Ended,
}
