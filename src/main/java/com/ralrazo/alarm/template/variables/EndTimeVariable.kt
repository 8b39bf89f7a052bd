/*
 * Maps code "Ft" to eventEnd's time through formatClock24, giving the same text as "Ee" in
 * EventEndTimeVariable, which makes the identical call.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.formatClock24

object EndTimeVariable : AlertVariable {
    override val code = "Ft"
    override val description = "End time, 24-hour"
    override fun resolve(context: AlertTemplateContext) =
        formatClock24(context.eventEnd.time)
}
