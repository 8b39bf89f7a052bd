/*
 * Maps code "FT" to eventEnd's time formatted by formatClock12; only the time part is used, so the
 * end date never appears in the result.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.formatClock12

object EndTimeAmPmVariable : AlertVariable {
    override val code = "FT"
    override val description = "End time, AM/PM"
    override fun resolve(context: AlertTemplateContext) =
        formatClock12(context.eventEnd.time)
}
