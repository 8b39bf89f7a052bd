/*
 * Supplies {n} by formatting the time part of context.now with formatClock24.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.formatClock24

/** {n}: the current time on a 24-hour clock. */
internal object CurrentTimeVariable : AlertVariable {
    override val code: String = "n"
    override val description: String = "Current time"
    /**
     * Flagged time-relative because the output is read from context.now, not from the event's
     * fields.
     */
    override val isTimeRelative: Boolean = true

    override fun resolve(context: AlertTemplateContext): String =
        formatClock24(context.now.time)
}
