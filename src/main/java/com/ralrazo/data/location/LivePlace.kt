package com.ralrazo.data.location

import com.example.cal.GeoPoint
import kotlinx.datetime.LocalDate

/** Where the user was last reported to be, and on which day. */
data class LivePlace(val place: GeoPoint, val seen: LocalDate)
