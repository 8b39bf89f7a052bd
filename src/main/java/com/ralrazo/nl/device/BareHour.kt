package com.ralrazo.nl.device

/** A bare hour phrase with its clock text, hour, minute and the ranges it covers. */
class BareHour(
    val phrase: String,
    val clock: String,
    val hour: Int,
    val minute: Int,
    val inValue: IntRange,
    val inSeen: IntRange
)
