/*
 * Supplies {dh}, the event's duration as the fractional-hours string from formatFractionalHours,
 * with no unit word attached.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.eventDurationSeconds
import com.ralrazo.alarm.template.formatFractionalHours

/** {dh}: the event's duration in fractional hours (e.g. "1.5"). */
internal object DurationHoursVariable : AlertVariable {
    override val code: String = "dh"
    override val description: String = "Duration in hours"

    /**
     * Passes seconds directly; the hours conversion and decimal formatting happen inside
     * formatFractionalHours, e.g. 5400 seconds becomes "1.5".
     */
    override fun resolve(context: AlertTemplateContext): String =
        formatFractionalHours(eventDurationSeconds(context))
}
