/*
 * Supplies {tdl}: formatDaysWord words the whole-day count from secondsRelativeToEvent in the
 * caller's UnitStyle, then framePhrase wraps that text according to eventPhase(context).
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.StyledAlertVariable
import com.ralrazo.alarm.template.UnitStyle
import com.ralrazo.alarm.template.eventPhase
import com.ralrazo.alarm.template.formatDaysWord
import com.ralrazo.alarm.template.framePhrase
import com.ralrazo.alarm.template.secondsRelativeToEvent

/** {tdl}: whole days until/since the event, worded as a phrase (e.g. "in 1 day"). */
internal object DaysUntilPhraseVariable : StyledAlertVariable {
    override val code: String = "tdl"
    override val description: String = "Days until/since, as a phrase (e.g. \"in 1 day\")"
    override val isTimeRelative: Boolean = true

    /**
     * Dividing by 86400, the seconds in one day, drops any partial day for integer seconds: 129600
     * seconds (a day and a half) becomes 1, which is worded and framed, e.g. "in 1 day".
     */
    override fun resolve(context: AlertTemplateContext, style: UnitStyle): String =
        framePhrase(eventPhase(context), formatDaysWord(secondsRelativeToEvent(context) / 86400, style))
}
