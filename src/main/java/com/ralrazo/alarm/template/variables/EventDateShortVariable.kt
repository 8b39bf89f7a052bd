/*
 * Maps code "ED" to the start date in LocalizedDateFormatter's short style; its end-date twin "FD"
 * makes the same call on eventEnd instead of eventStart.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.LocalizedDateFormatter

object EventDateShortVariable : AlertVariable {
    override val code = "ED"
    override val description = "Event date short"
    override fun resolve(context: AlertTemplateContext) =
        LocalizedDateFormatter.formatShortDate(context.eventStart.date)
}
