package com.ralrazo.ui.screens.event_group

import kotlinx.datetime.LocalDate

/**
 * A rota-grid tap: the [date], the selected shift ([selectedId], may be
 * null), whether several may be chosen ([allowMany]), and whether the tap
 * is [erasing].
 */
data class RotaTap(
    val date: LocalDate,
    val selectedId: String?,
    val allowMany: Boolean,
    val erasing: Boolean,
)
