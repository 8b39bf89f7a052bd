/*
 * Maps code "Ee" to eventEnd's time via formatClock24, the same call EndTimeVariable makes for
 * "Ft", so both codes resolve to identical text.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.formatClock24

object EventEndTimeVariable : AlertVariable {
    override val code = "Ee"
    override val description = "Event end time"
    override fun resolve(context: AlertTemplateContext) =
        formatClock24(context.eventEnd.time)
}
