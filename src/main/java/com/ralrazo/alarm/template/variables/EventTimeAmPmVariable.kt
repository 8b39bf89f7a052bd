/*
 * Maps code "ET" to eventStart's time formatted by formatClock12, the 12-hour counterpart of "Et";
 * the start date itself is ignored.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.formatClock12

object EventTimeAmPmVariable : AlertVariable {
    override val code = "ET"
    override val description = "Event time AM/PM"
    override fun resolve(context: AlertTemplateContext) =
        formatClock12(context.eventStart.time)
}
