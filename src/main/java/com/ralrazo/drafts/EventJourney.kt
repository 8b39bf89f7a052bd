package com.ralrazo.drafts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "event" name is written as the type value, so renaming it stops older serialized snapshots
 * from decoding.
 */
@Serializable
@SerialName("event")
data class EventJourney(
    val form: EventFormSnapshot,
    // null = sketch is NEW (being created); set = editing an existing event
    val editingEventId: String? = null,
    // when editing: what the form originally contained
    val opened: EventFormSnapshot? = null,
    val draftParentId: String? = null,
) : JourneySnapshot
