/*
 * Supplies {dml} by converting eventDurationSeconds to minutes and handing the count to
 * formatMinutesWord with the caller's UnitStyle.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.StyledAlertVariable
import com.ralrazo.alarm.template.UnitStyle
import com.ralrazo.alarm.template.eventDurationSeconds
import com.ralrazo.alarm.template.formatMinutesWord

/** {dml}: the event's duration in whole minutes, worded (e.g. "90 minutes"). */
internal object DurationMinutesPhraseVariable : StyledAlertVariable {
    override val code: String = "dml"
    override val description: String = "Duration in minutes, worded (e.g. \"90 minutes\")"

    /**
     * Dividing by 60 keeps only whole minutes for integer seconds: 5430 seconds gives 90, worded
     * as "90 minutes", and the leftover 30 seconds are dropped.
     */
    override fun resolve(context: AlertTemplateContext, style: UnitStyle): String =
        formatMinutesWord(eventDurationSeconds(context) / 60, style)
}
