/*
 * Supplies {df}: breakdown splits eventDurationSeconds into units, and formatBreakdown renders
 * them in whatever UnitStyle the caller passes.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.StyledAlertVariable
import com.ralrazo.alarm.template.UnitStyle
import com.ralrazo.alarm.template.breakdown
import com.ralrazo.alarm.template.eventDurationSeconds
import com.ralrazo.alarm.template.formatBreakdown

/** {df}: the event's duration broken into units in the given style. */
internal object DurationFullVariable : StyledAlertVariable {
    override val code: String = "df"
    override val description: String = "Event duration, broken into units"

    /**
     * Same pipeline as {dc}, except the style comes from the caller instead of being fixed at
     * UnitStyle.Compact; {dfl} resolves through the identical calls.
     */
    override fun resolve(context: AlertTemplateContext, style: UnitStyle): String =
        formatBreakdown(breakdown(eventDurationSeconds(context)), style)
}
