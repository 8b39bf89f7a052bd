package com.ralrazo.nl.draft

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer as LocalDateSerializer
import kotlinx.serialization.Serializable

/** One of the readings of an ambiguous date, and what that reading means. */
@Serializable
data class DateChoiceJson(
    val meaning: String,
    @Serializable(LocalDateSerializer::class) val date: LocalDate,
)
