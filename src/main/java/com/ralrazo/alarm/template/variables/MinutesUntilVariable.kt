package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.secondsRelativeToEvent

/**
 * `%tm` — whole minutes between now and the event's relevant instant, as a raw number
 * with no phrase or unit label.
 */
object MinutesUntilVariable : AlertVariable {
    override val code = "tm"
    override val description = "Minutes until the event starts, or since it started/ended"
    /**
     * True because the output changes as time passes.
     */
    override val isTimeRelative get() = true
    /**
     * Truncating division, so 119 seconds shows as 1, with no unit label.
     */
    override fun resolve(context: AlertTemplateContext) = (secondsRelativeToEvent(context) / 60).toString()
}
