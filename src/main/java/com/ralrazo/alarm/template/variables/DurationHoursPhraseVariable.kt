/*
 * Supplies {dhl} in two steps: formatFractionalHours turns eventDurationSeconds into a decimal
 * hours string, and formatHoursWord attaches the hour word in the caller's UnitStyle.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.StyledAlertVariable
import com.ralrazo.alarm.template.UnitStyle
import com.ralrazo.alarm.template.eventDurationSeconds
import com.ralrazo.alarm.template.formatFractionalHours
import com.ralrazo.alarm.template.formatHoursWord

/** {dhl}: the event's duration in fractional hours, worded (e.g. "1.5 hours"). */
internal object DurationHoursPhraseVariable : StyledAlertVariable {
    override val code: String = "dhl"
    override val description: String = "Duration in hours, worded (e.g. \"1.5 hours\")"

    /**
     * A 5400-second event gives "1.5" from the inner call and, per the example above, "1.5 hours"
     * once worded; {dh} stops after the inner call.
     */
    override fun resolve(context: AlertTemplateContext, style: UnitStyle): String =
        formatHoursWord(formatFractionalHours(eventDurationSeconds(context)), style)
}
