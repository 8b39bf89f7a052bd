/*
 * Holds a year number together with its loaded event instances.
 */
package com.ralrazo.ui.screens.calendar_view.year_view

import com.ralrazo.models.EventInstance

class LoadedYear(
    val year: Int,
    val instances: List<EventInstance>,
)
