/*
 * Maps code "Ei" to eventStart's date through its own toString() rather than
 * LocalizedDateFormatter, so no locale formatter is involved.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable

object EventDateIsoVariable : AlertVariable {
    override val code = "Ei"
    override val description = "Event date ISO"
    override fun resolve(context: AlertTemplateContext) =
        context.eventStart.date.toString()
}
