/*
 * Supplies {Ew}, the full weekday name of the event's start date, via
 * LocalizedDateFormatter.formatWeekdayFull.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.LocalizedDateFormatter

/** {Ew}: full weekday of the event's start date (e.g. "Friday"). */
internal object DayOfWeekVariable : AlertVariable {
    override val code: String = "Ew"
    override val description: String = "Day of week"

    /**
     * Only the date part of eventStart is used, so the event's time of day does not affect the
     * result.
     */
    override fun resolve(context: AlertTemplateContext): String =
        LocalizedDateFormatter.formatWeekdayFull(context.eventStart.date)
}
