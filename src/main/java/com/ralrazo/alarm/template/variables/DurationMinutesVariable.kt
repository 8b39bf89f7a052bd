/*
 * Supplies {dm}, the event's duration in whole minutes as a bare number string.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.eventDurationSeconds

/** {dm}: the event's duration in whole minutes (e.g. "90"). */
internal object DurationMinutesVariable : AlertVariable {
    override val code: String = "dm"
    override val description: String = "Duration in minutes"

    /**
     * With integer seconds, division by 60 drops leftover seconds, so 5459 seconds gives "90".
     */
    override fun resolve(context: AlertTemplateContext): String =
        (eventDurationSeconds(context) / 60).toString()
}
