/*
 * Maps code "Et" to eventStart's time through formatClock24, while "ET" renders the same time
 * value with formatClock12 instead.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.formatClock24

object EventTimeVariable : AlertVariable {
    override val code = "Et"
    override val description = "Event time 24-hour"
    override fun resolve(context: AlertTemplateContext) =
        formatClock24(context.eventStart.time)
}
