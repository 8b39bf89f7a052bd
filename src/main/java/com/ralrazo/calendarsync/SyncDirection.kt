package com.ralrazo.calendarsync

import kotlinx.serialization.Serializable

/**
 * Data-flow shape of a sync: [OneWay] or [BothWays].
 */
@Serializable
enum class SyncDirection {
    /**
     * Serialized by name, so renaming a constant breaks previously serialized values.
     */
    OneWay,
    BothWays;
}
