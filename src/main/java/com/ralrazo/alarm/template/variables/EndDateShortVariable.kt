/*
 * Maps code "FD" to the event end date passed through LocalizedDateFormatter.formatShortDate; its
 * code differs from the "Fd" medium-date variable only by letter case.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.LocalizedDateFormatter

object EndDateShortVariable : AlertVariable {
    override val code = "FD"
    override val description = "End date, short"
    override fun resolve(context: AlertTemplateContext) =
        LocalizedDateFormatter.formatShortDate(context.eventEnd.date)
}
