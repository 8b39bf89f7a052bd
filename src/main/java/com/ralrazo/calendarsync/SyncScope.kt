package com.ralrazo.calendarsync

import kotlinx.serialization.Serializable

/**
 * Level of permission a sync needs. Derived from [SyncDirection]:
 * `OneWay` needs only [Read]; `BothWays` needs [ReadWrite].
 */
@Serializable
enum class SyncScope {
    Read,
    ReadWrite;

    companion object {
        /**
         * The when has no else branch, so a new SyncDirection constant fails compilation until
         * mapped here.
         */
        fun requiredFor(direction: SyncDirection): SyncScope = when (direction) {
            SyncDirection.OneWay -> Read
            SyncDirection.BothWays -> ReadWrite
        }
    }
}
