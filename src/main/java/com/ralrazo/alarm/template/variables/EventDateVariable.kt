/*
 * Maps code "Ed" to eventStart's date in LocalizedDateFormatter's medium style; "Fd" applies the
 * same formatter to the end date instead.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.LocalizedDateFormatter

object EventDateVariable : AlertVariable {
    override val code = "Ed"
    override val description = "Event date (locale format)"
    override fun resolve(context: AlertTemplateContext) =
        LocalizedDateFormatter.formatMediumDate(context.eventStart.date)
}
