package com.ralrazo.ui.components.date_range

/** A component of the typed date. */
enum class DatePart(val caption: String) { Day("Day"), Month("Month"), Year("Year") }
