package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.secondsRelativeToEvent

/**
 * `%ts` — whole seconds between now and the event's relevant instant, as a raw number
 * with no phrase or unit label.
 */
object SecondsUntilVariable : AlertVariable {
    override val code = "ts"
    override val description = "Seconds until the event starts, or since it started/ended"
    /**
     * True because the output changes as time passes.
     */
    override val isTimeRelative get() = true
    /**
     * Plain digits with no unit or tense words; 900 seconds renders as "900".
     */
    override fun resolve(context: AlertTemplateContext) = secondsRelativeToEvent(context).toString()
}
