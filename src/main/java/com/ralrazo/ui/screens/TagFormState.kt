/*
 * Holds every value edited in a tag form as one immutable data class, so a change means making a
 * new copy, and each field starts from an empty collection, null, false or a fixed colour.
 */
package com.ralrazo.ui.screens

import com.ralrazo.data.location.Location
import com.ralrazo.data_classes.Duration
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventLink
import com.ralrazo.models.ViewVisibility
import com.ralrazo.ui.colours.Colour
import kotlinx.datetime.LocalTime

/**
 * Nullable fields such as isAllDay and visibility start as null, which stays distinct from any
 * value set later; colour falls back to a component-built Colour if fromHex returns null.
 */
data class TagFormState(
    val name: String = "",
    val colour: Colour = Colour.fromHex("#9C6B2E") ?: Colour(156, 107, 46),
    val isAllDay: Boolean? = null,
    val defaultDslRule: String? = null,
    val alarmNotifications: List<EventAlert> = emptyList(),
    val disabledOverallAlerts: Set<String> = emptySet(),
    val visibility: ViewVisibility? = null,
    val defaultStartTime: LocalTime? = null,
    val defaultDuration: Duration? = null,
    val defaultLocation: Location? = null,
    val excludedMembers: Set<String> = emptySet(),
    val defaultNotePaths: List<String> = emptyList(),
    val defaultLinks: List<EventLink> = emptyList(),
    val defaultExternalCalendars: Map<String, String> = emptyMap(),
    val colourFollowsName: Boolean = false,
    val colourPickedByUser: Boolean = false,
    val newDefaultCardVisEnabled: Boolean? = null,
    val newDefaultCardVisibility: ViewVisibility? = null,
)
