/*
 * Groups a list of EventAlert values with a list of hint strings into one immutable value.
 */
package com.ralrazo.ui.screens.inner_event

import com.ralrazo.models.EventAlert

internal data class InnerAlertsShown(
    val alerts: List<EventAlert>,
    val hints: List<String>,
)
