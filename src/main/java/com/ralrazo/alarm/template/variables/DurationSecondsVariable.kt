/*
 * Maps template code "ds" to eventDurationSeconds(context) rendered with toString(), so the text
 * is whatever that helper returns, with no unit or extra formatting.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.eventDurationSeconds

object DurationSecondsVariable : AlertVariable {
    override val code = "ds"
    override val description = "Duration in seconds"
    override fun resolve(context: AlertTemplateContext) = eventDurationSeconds(context).toString()
}
