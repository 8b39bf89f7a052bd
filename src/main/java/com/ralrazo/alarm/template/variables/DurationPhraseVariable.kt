/*
 * Supplies {dfl}: breakdown splits eventDurationSeconds into units and formatBreakdown words them
 * in the caller's UnitStyle.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.StyledAlertVariable
import com.ralrazo.alarm.template.UnitStyle
import com.ralrazo.alarm.template.breakdown
import com.ralrazo.alarm.template.eventDurationSeconds
import com.ralrazo.alarm.template.formatBreakdown

/** {dfl}: the event's duration broken into units and worded (e.g. "1 hour, 30 minutes"). */
internal object DurationPhraseVariable : StyledAlertVariable {
    override val code: String = "dfl"
    override val description: String = "Duration, worded (e.g. \"1 hour, 30 minutes\")"

    /**
     * Resolves through exactly the same calls as {df}, so for any context and style both
     * placeholders produce identical text, e.g. "1 hour, 30 minutes".
     */
    override fun resolve(context: AlertTemplateContext, style: UnitStyle): String =
        formatBreakdown(breakdown(eventDurationSeconds(context)), style)
}
