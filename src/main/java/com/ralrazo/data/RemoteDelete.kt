package com.ralrazo.data

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/** A remote record to be deleted in source [sourceId]. */
data class RemoteDelete(
  val sourceId: String,
  val remoteId: String,
  /** Дата появления; может быть null. */
  val occurrence: LocalDate? = null,
  /** Время появления; может быть null. */
  val occurrenceTime: LocalTime? = null,
)
