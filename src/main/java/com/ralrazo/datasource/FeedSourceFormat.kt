package com.ralrazo.datasource

import kotlinx.serialization.Serializable

/**
 * The format of a feed source.
 */
@Serializable
enum class FeedSourceFormat {
    /**
     * Serialized by constant name, so renaming a constant changes the stored value.
     */
    JSON,
    ICS,
}
