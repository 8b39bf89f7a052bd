/*
 * Supplies {N} by passing the date part of context.now to LocalizedDateFormatter.formatMediumDate,
 * so it shows today's date rather than the event's date.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.LocalizedDateFormatter

/** {N}: the current date as a localized medium date. */
internal object CurrentDateVariable : AlertVariable {
    override val code: String = "N"
    override val description: String = "Current date"
    /**
     * Set true because the value is read from context.now rather than from the event.
     */
    override val isTimeRelative: Boolean = true

    override fun resolve(context: AlertTemplateContext): String =
        LocalizedDateFormatter.formatMediumDate(context.now.date)
}
