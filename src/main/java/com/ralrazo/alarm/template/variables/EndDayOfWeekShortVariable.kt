/*
 * Maps code "FW" to the end date's weekday via LocalizedDateFormatter.formatWeekdayShort; only the
 * date part of eventEnd is read, never its time.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.LocalizedDateFormatter

object EndDayOfWeekShortVariable : AlertVariable {
    override val code = "FW"
    override val description = "End weekday, short"
    override fun resolve(context: AlertTemplateContext) =
        LocalizedDateFormatter.formatWeekdayShort(context.eventEnd.date)
}
