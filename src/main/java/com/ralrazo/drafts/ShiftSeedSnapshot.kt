package com.ralrazo.drafts

import kotlinx.serialization.Serializable

/**
 * A serialisable record of one shift's content, stored with a draft.
 *
 * [code] may be missing from stored data, in which case it reads as empty.
 */
@Serializable
data class ShiftSeedSnapshot(
    val id: String,
    val name: String,
    val lightColourHex: String,
    val darkColourHex: String,
    val colourIsAuto: Boolean,
    val code: String = "",
)
