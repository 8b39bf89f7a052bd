package com.ralrazo.ui.screens.setup_wizard

import com.ralrazo.models.EventSeries
import com.ralrazo.ui.colours.Colour

import kotlinx.datetime.LocalDate

/**
 * One birthday the wizard found in the data: the series itself plus its wizard state, namely
 * the person's pulled-out [name], the [date] to confirm, and the [colour] it is marked up in.
 * [included] is whether the user wants it built at all.
 */
data class BirthdayCandidate(
    val series: EventSeries,
    val name: String,
    val date: LocalDate,
    val colour: Colour,
    val included: Boolean = true,
)
