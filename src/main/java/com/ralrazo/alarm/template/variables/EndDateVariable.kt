/*
 * Maps code "Fd" to the event end date in LocalizedDateFormatter's medium style, while the
 * short-style counterpart uses "FD", so the two codes differ only by case.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.LocalizedDateFormatter

object EndDateVariable : AlertVariable {
    override val code = "Fd"
    override val description = "End date"
    override fun resolve(context: AlertTemplateContext) =
        LocalizedDateFormatter.formatMediumDate(context.eventEnd.date)
}
