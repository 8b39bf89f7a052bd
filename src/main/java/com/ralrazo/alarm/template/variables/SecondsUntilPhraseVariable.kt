package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.StyledAlertVariable
import com.ralrazo.alarm.template.UnitStyle
import com.ralrazo.alarm.template.eventPhase
import com.ralrazo.alarm.template.formatSecondsWord
import com.ralrazo.alarm.template.framePhrase
import com.ralrazo.alarm.template.secondsRelativeToEvent

/**
 * `%tsl` — a tense-appropriate phrase ("in 900 seconds") built from whole seconds only:
 * the seconds relative to the event are formatted as a single seconds word in the given
 * [UnitStyle] and framed by [framePhrase] according to the event phase.
 */
object SecondsUntilPhraseVariable : StyledAlertVariable {
    /**
     * Shares the `ts` prefix with SecondsUntilVariable, so matching must prefer this longer code.
     */
    override val code = "tsl"
    override val description = "Seconds until/since, as a phrase (e.g. \"in 900 seconds\")"
    override val isTimeRelative get() = true
    /**
     * No unit breakdown: 900 seconds stays "900 seconds" rather than becoming 15 minutes.
     */
    override fun resolve(context: AlertTemplateContext, style: UnitStyle): String =
        framePhrase(eventPhase(context), formatSecondsWord(secondsRelativeToEvent(context), style))
}
