/*
 * Supplies {EW}, the abbreviated weekday name of the event's start date, from
 * LocalizedDateFormatter.formatWeekdayShort; {Ew} is the full-name counterpart.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.LocalizedDateFormatter

/** {EW}: short weekday of the event's start date (e.g. "Fri"). */
internal object DayOfWeekShortVariable : AlertVariable {
    override val code: String = "EW"
    override val description: String = "Day of week short"

    /**
     * Reads only eventStart, so unlike {N} and {n} it leaves isTimeRelative unset.
     */
    override fun resolve(context: AlertTemplateContext): String =
        LocalizedDateFormatter.formatWeekdayShort(context.eventStart.date)
}
