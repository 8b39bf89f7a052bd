/*
 * Supplies {dc} by splitting eventDurationSeconds into units with breakdown and rendering them
 * through formatBreakdown.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.UnitStyle
import com.ralrazo.alarm.template.breakdown
import com.ralrazo.alarm.template.eventDurationSeconds
import com.ralrazo.alarm.template.formatBreakdown

/** {dc}: the event's duration in the compact style. */
internal object DurationCompactVariable : AlertVariable {
    override val code: String = "dc"
    override val description: String = "Event duration, compact format"

    /**
     * Implements plain AlertVariable rather than StyledAlertVariable, so the style is fixed at
     * UnitStyle.Compact and no caller-chosen style can change it.
     */
    override fun resolve(context: AlertTemplateContext): String =
        formatBreakdown(breakdown(eventDurationSeconds(context)), UnitStyle.Compact)
}
