/*
 * Supplies {td} as a bare number: the seconds from secondsRelativeToEvent divided by 86400, with
 * no wording or phase framing, unlike {tdl}.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.secondsRelativeToEvent

/** {td}: whole days until the event starts, or since it started/ended. */
internal object DaysUntilVariable : AlertVariable {
    override val code: String = "td"
    override val description: String = "Days until the event starts, or since it started/ended"
    override val isTimeRelative: Boolean = true

    /**
     * With integer seconds the division truncates, so 172799 seconds gives "1", not 2.
     */
    override fun resolve(context: AlertTemplateContext): String =
        (secondsRelativeToEvent(context) / 86400).toString()
}
