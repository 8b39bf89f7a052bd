package com.ralrazo

import com.ralrazo.models.EventInstance

import kotlinx.datetime.LocalDate

/** Loads the events between [start] and [end] from [state]. */
suspend fun loadRangeFrom(
  state: CalendarState,
  start: LocalDate,
  end: LocalDate,
): Map<LocalDate, List<EventInstance>> = state.loadRange(start, end)
