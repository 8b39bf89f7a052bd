package com.ralrazo.nl.draft

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.Serializable

/** One of the readings of an ambiguous date, and what that reading means. */
@Serializable
data class DateChoiceJson(
    val meaning: String,
    @Serializable(LocalDateIso8601Serializer::class) val date: LocalDate,
)
