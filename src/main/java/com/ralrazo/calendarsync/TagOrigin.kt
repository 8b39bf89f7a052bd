package com.ralrazo.calendarsync

import kotlinx.serialization.Serializable

/**
 * How an event was tagged.
 */
@Serializable
enum class TagOrigin {
    /**
     * Serialized by name, so renaming any constant breaks previously serialized values.
     */
    Matched,
    Similar,
    Chosen,
    Unmatched;
}
