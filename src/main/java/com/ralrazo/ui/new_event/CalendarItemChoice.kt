package com.ralrazo.ui.new_event

import com.ralrazo.models.CalendarItemKind
import org.jetbrains.compose.resources.DrawableResource

/**
 * One row in the item picker — the user-facing face of a [CalendarItemKind].
 *
 * @property kind the stored category this choice selects.
 * @property title short name shown as the row heading (e.g. "Event").
 * @property blurb one-line description shown under the heading.
 * @property icon icon shown with the row.
 */
data class CalendarItemChoice(
    val kind: CalendarItemKind,
    val title: String,
    val blurb: String,
    val icon: DrawableResource,
)
