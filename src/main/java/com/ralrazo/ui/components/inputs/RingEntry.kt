package com.ralrazo.ui.components.inputs

/**
 * One ring position: the numeric [value], which [pass] of a repeated hour it
 * belongs to (null if none), and whether a gap comes before it ([gapBefore]).
 */
data class RingEntry(
    val value: Int,
    val pass: RepeatedHourPass?,
    val gapBefore: Boolean,
)
