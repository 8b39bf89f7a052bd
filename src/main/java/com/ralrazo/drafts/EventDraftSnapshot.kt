/*
 * Holds one event draft as an immutable, serializable value: start date and time, optional end and
 * span dates, a recurrence rule kept as text, a duration in minutes, light and dark colours,
 * alerts, location, tags, people and external calendar links.
 */
package com.ralrazo.drafts

import com.ralrazo.data.location.Location
import com.ralrazo.models.DateTimeAnchor
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing when decoding and then take null, false or an empty
 * collection; the others have no default, so input lacking any of them, such as id, kind,
 * visibility or statedHours, fails to decode.
 */
@Serializable
data class EventDraftSnapshot(
    val id: String,
    val title: String,
    val startTime: LocalTime,
    val startDate: LocalDate,
    val endDate: LocalDate? = null,
    val spanEndDate: LocalDate? = null,
    val dslRule: String,
    val durationMinutes: Int,
    val lightColourHex: String,
    val darkColourHex: String,
    val alerts: List<AlertSnapshot> = emptyList(),
    val allDay: Boolean = false,
    val occurrenceLimit: Int? = null,
    val excludedVariantIds: Set<String>? = null,
    val location: Location? = null,
    val tagIds: List<String> = emptyList(),
    val kind: String,
    val recurrenceAnchor: String,
    val doNotInterrupt: Boolean = false,
    val visibility: List<String>,
    val statedHours: Set<String>,
    val endTime: LocalTime? = null,
    val people: PeopleSnapshot? = null,
    val externalCalendars: Map<String, String>? = null,
    val startAnchorOverride: DateTimeAnchor? = null,
    val endAnchorOverride: DateTimeAnchor? = null,
)
