/*
 * Describes one serializable alert by its trigger, minute offset, optional clock time and day
 * offset, plus optional type, display style and message.
 */
package com.ralrazo.nl.draft

import com.ralrazo.models.AlertDisplayStyle
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.NotificationTriggerType
import kotlinx.datetime.LocalTime
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes.
 */
@Serializable
data class AlertJson(
    val trigger: NotificationTriggerType? = null,
    val offsetMinutes: Int = 0,
    val at: LocalTime? = null,
    val daysOffset: Int = 0,
    val type: EventAlertType? = null,
    val displayStyle: AlertDisplayStyle? = null,
    val message: String? = null,
) {
    /** True when the alert carries a clock time. */
    val isExact: Boolean get() = at != null
}
