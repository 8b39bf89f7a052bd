package com.ralrazo.drafts

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer as LocalDateSerializer
import kotlinx.serialization.Serializable

/**
 * Resume state for the event-group wizard. Captures both the shared per-shift
 * defaults and every individual shift draft.
 */
@Serializable
data class GroupWizardSnapshot(
    val stage: String,
    val groupName: String,
    // Defaults the user ticked.
    val defaultTagIds: List<String> = emptyList(),
    val seeds: List<ShiftSeedSnapshot>,
    val daysOffCode: String = "",
    val group: EventDraftSnapshot? = null,
    val defaultsForm: EventFormSnapshot? = null,
    val shifts: List<EventDraftSnapshot> = emptyList(),
    val editingShiftId: String? = null,
    // Rota resume state: which month is showing, which shift is selected,
    // and the auto-schedule configuration.
    val rotaMonth: Int,
    val rotaYear: Int,
    val rotaSelectedId: String? = null,
    val allowManyPerDay: Boolean = false,
    // The auto-scheduler's continuation cursor.
    @Serializable(with = LocalDateSerializer::class)
    val rotaPointer: LocalDate? = null,
    // Shifts the user picked colours for.
    val colourPickedIds: Set<String> = emptySet(),
)
