package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable

/** `%l` — the event's location field; empty string when it is not set. */
object LocationVariable : AlertVariable {
    /**
     * A null location yields "" so the placeholder expands to nothing.
     */
    override val code = "l"
    override val description = "Location"
    override fun resolve(context: AlertTemplateContext) = context.location.orEmpty()
}
