package com.ralrazo.drafts

import com.ralrazo.data.location.Location
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.serializers.LocalDateIso8601Serializer as LocalDateSerializer
import kotlinx.datetime.serializers.LocalTimeIso8601Serializer as LocalTimeSerializer
import kotlinx.serialization.Serializable

/**
 * The event-creation form as a pure data class — no Compose state.
 *
 * All type-structured fields ([LocalDate], [LocalTime]) are serialised with the matching
 * [kotlinx.datetime.serializers] serialisers.
 */
@Serializable
data class EventFormSnapshot(
    // ── Core fields ──────────────────────────────────────────────────────────
    val title: String,
    val description: String? = null,
    @Serializable(with = LocalTimeSerializer::class) val startTime: LocalTime,
    @Serializable(with = LocalTimeSerializer::class) val endTime: LocalTime,
    val statedHours: Set<String>,
    @Serializable(with = LocalDateSerializer::class) val startDate: LocalDate,
    @Serializable(with = LocalDateSerializer::class) val endDate: LocalDate? = null,
    @Serializable(with = LocalDateSerializer::class) val spanEndDate: LocalDate? = null,
    /** When mode serialised as a plain string. */
    val whenMode: String,
    val variantRules: Map<String, String> = emptyMap(),
    @Serializable(with = LocalDateSerializer::class) val manualDatesMonth: LocalDate? = null,
    val recurrenceDescription: String = "",
    val durationMinutes: Int,

    // ── Advanced-rule DSL states ─────────────────────────────────────────────
    val manualOverridesDsl: String = "",
    val parsedDslRule: String = "",
    val structuredNl: String = "",
    val showParsedResult: Boolean = false,

    // ── Alerts ───────────────────────────────────────────────────────────────
    val alerts: List<AlertSnapshot> = emptyList(),
    val disabledDefaultAlerts: List<String> = emptyList(),

    // ── Colour ───────────────────────────────────────────────────────────────
    val eventColourHex: String,
    val isEventColourAuto: Boolean,
    val hasEventColour: Boolean,
    val fallbackColourHex: String? = null,
    val colourPickedByUser: Boolean = false,

    val allDay: Boolean = false,
    val occurrenceLimit: Int? = null,
    val location: Location? = null,
    val links: List<LinkSnapshot> = emptyList(),
    val phoneNumbers: List<PhoneNumberSnapshot> = emptyList(),
    val people: PeopleSnapshot? = null,
    val externalCalendars: Map<String, String>? = null,
    val kind: String,
    val recurrenceAnchor: String,
    val doNotInterrupt: Boolean = false,
    val reminderAlertType: String,
    val tagIds: List<String> = emptyList(),
    val launchPackage: String? = null,
    val launchLabel: String? = null,
    val callNumber: String? = null,
    val callName: String? = null,

    val visibility: List<String>,
    val visibilityTouched: Boolean = false,
)
