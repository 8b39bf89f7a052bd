package com.ralrazo.ui.components.inputs

import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * Values describing how another time zone is shown for a given day.
 */
internal class OtherZoneView(
    val day: LocalDate,
    val dialZone: TimeZone,
    val borderZone: TimeZone,
    val shownDate: LocalDate,
    val instant: Instant,
    val border: ZoneBorder,
    val placeLabel: String,
)
