package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.StyledAlertVariable
import com.ralrazo.alarm.template.UnitStyle
import com.ralrazo.alarm.template.breakdown
import com.ralrazo.alarm.template.formatBreakdown
import com.ralrazo.alarm.template.secondsRelativeToEvent

/**
 * `%tf` — the time until/since the event, broken into units and formatted in the given
 * [UnitStyle]. Carries no "in"/"ago" wording; see [TimeUntilPhraseVariable] for that.
 */
object TimeUntilFullVariable : StyledAlertVariable {
    /**
     * Prefix of `tfl`, so the longer code must be matched first.
     */
    override val code = "tf"
    override val description = "Time until/since the event, broken into units"
    override val isTimeRelative get() = true
    /**
     * Same breakdown as %tfl but without framePhrase, so no "in"/"ago" words surround the units.
     */
    override fun resolve(context: AlertTemplateContext, style: UnitStyle): String =
        formatBreakdown(breakdown(secondsRelativeToEvent(context)), style)
}
