/*
 * Maps code "Fw" to the full weekday of eventEnd's date through
 * LocalizedDateFormatter.formatWeekdayFull, the long form beside the "FW" short one.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.LocalizedDateFormatter

object EndDayOfWeekVariable : AlertVariable {
    override val code = "Fw"
    override val description = "End weekday"
    override fun resolve(context: AlertTemplateContext) =
        LocalizedDateFormatter.formatWeekdayFull(context.eventEnd.date)
}
