package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.StyledAlertVariable
import com.ralrazo.alarm.template.UnitStyle
import com.ralrazo.alarm.template.breakdown
import com.ralrazo.alarm.template.eventPhase
import com.ralrazo.alarm.template.formatBreakdown
import com.ralrazo.alarm.template.framePhrase
import com.ralrazo.alarm.template.secondsRelativeToEvent

/**
 * `%tfl` — the same unit breakdown as `%tf`, wrapped by [framePhrase] in the tense words
 * that fit the event phase ("in X" ahead of it, "X ago" afterwards).
 */
object TimeUntilPhraseVariable : StyledAlertVariable {
    override val code = "tfl"
    override val description = "Time until/since, as a phrase (e.g. \"in 1 day, 3 hours\")"
    override val isTimeRelative get() = true
    /**
     * eventPhase picks the tense words and the breakdown supplies the units, e.g. 97200 seconds
     * ahead gives "in 1 day, 3 hours".
     */
    override fun resolve(context: AlertTemplateContext, style: UnitStyle): String =
        framePhrase(eventPhase(context), formatBreakdown(breakdown(secondsRelativeToEvent(context)), style))
}
