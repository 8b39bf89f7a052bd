/*
 * Supplies {dsl} by passing the raw eventDurationSeconds, with no unit conversion, to
 * formatSecondsWord along with the caller's UnitStyle.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.StyledAlertVariable
import com.ralrazo.alarm.template.UnitStyle
import com.ralrazo.alarm.template.eventDurationSeconds
import com.ralrazo.alarm.template.formatSecondsWord

/** {dsl}: the event's duration in whole seconds, worded (e.g. "5400 seconds"). */
internal object DurationSecondsPhraseVariable : StyledAlertVariable {
    override val code: String = "dsl"
    override val description: String = "Duration in seconds, worded (e.g. \"5400 seconds\")"

    /**
     * Unlike the minute and hour variants, nothing is divided, so a 90-minute event yields the
     * full count, worded as "5400 seconds".
     */
    override fun resolve(context: AlertTemplateContext, style: UnitStyle): String =
        formatSecondsWord(eventDurationSeconds(context), style)
}
