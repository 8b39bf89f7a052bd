package com.ralrazo.ui.screens.base_event.alerts

import com.ralrazo.models.EventTag

/**
 * Where a new event's "Default alert" toggle stands.
 *
 * @property on whether the default alert is currently enabled.
 * @property lockedBy the tag that forces the default alert, or null when the user is free to toggle it.
 * @property offNote the note for when the default alert is off.
 */
class DefaultAlertStanding(
    val on: Boolean,
    val lockedBy: EventTag?,
    val offNote: String,
)
