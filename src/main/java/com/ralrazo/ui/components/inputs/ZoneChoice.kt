package com.ralrazo.ui.components.inputs

import com.ralrazo.data.location.Location

/** A chosen time zone id, plus the place it was picked from, if any. */
data class ZoneChoice(val zoneId: String, val place: Location?)
