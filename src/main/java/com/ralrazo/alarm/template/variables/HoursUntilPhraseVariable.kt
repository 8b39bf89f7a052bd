package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.StyledAlertVariable
import com.ralrazo.alarm.template.UnitStyle
import com.ralrazo.alarm.template.eventPhase
import com.ralrazo.alarm.template.formatFractionalHours
import com.ralrazo.alarm.template.formatHoursWord
import com.ralrazo.alarm.template.framePhrase
import com.ralrazo.alarm.template.secondsRelativeToEvent

/**
 * Hours until or since the event, worded in the given [UnitStyle] and
 * framed as a phrase according to the event's current phase.
 */
object HoursUntilPhraseVariable : StyledAlertVariable {
    override val code = "thl"
    override val description = "Hours until/since, as a phrase (e.g. \"in 3 hours\")"
    override val isTimeRelative = true
    /**
     * Built inside out: seconds relative to the event become fractional hours, formatHoursWord
     * adds the unit in the given style, then framePhrase wraps it according to eventPhase.
     */
    override fun resolve(context: AlertTemplateContext, style: UnitStyle) =
        framePhrase(
            eventPhase(context),
            formatHoursWord(formatFractionalHours(secondsRelativeToEvent(context)), style)
        )
}
