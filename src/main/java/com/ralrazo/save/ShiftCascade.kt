package com.ralrazo.save

import com.ralrazo.models.EventSeries

/**
 * Result of creating a shift override from a source series.
 *
 * [shift] is the override series and [updated] is the updated source series.
 */
data class ShiftCascade(
    val shift: EventSeries,
    val updated: EventSeries,
)
