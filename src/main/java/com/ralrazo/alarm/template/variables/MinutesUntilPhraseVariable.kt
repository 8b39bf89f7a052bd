package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.StyledAlertVariable
import com.ralrazo.alarm.template.UnitStyle
import com.ralrazo.alarm.template.eventPhase
import com.ralrazo.alarm.template.formatMinutesWord
import com.ralrazo.alarm.template.framePhrase
import com.ralrazo.alarm.template.secondsRelativeToEvent

/**
 * `%tml` — a tense-appropriate phrase ("in 15 minutes") built from whole minutes only:
 * the seconds relative to the event are divided by 60, formatted as a single minutes word
 * in the given [UnitStyle], and framed by [framePhrase] according to the event phase.
 */
object MinutesUntilPhraseVariable : StyledAlertVariable {
    /**
     * `tm` is a prefix of this code, so the longer `tml` must win when matching.
     */
    override val code = "tml"
    override val description = "Minutes until/since, as a phrase (e.g. \"in 15 minutes\")"
    override val isTimeRelative get() = true
    /**
     * Integer division truncates: 959 seconds frames as 15 minutes, dropping the leftover 59
     * seconds.
     */
    override fun resolve(context: AlertTemplateContext, style: UnitStyle): String =
        framePhrase(eventPhase(context), formatMinutesWord(secondsRelativeToEvent(context) / 60, style))
}
