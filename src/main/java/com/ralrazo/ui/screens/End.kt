package com.ralrazo.ui.screens

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * A computed end date + time.
 */
internal data class End(val date: LocalDate, val time: LocalTime)
