package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.UnitStyle
import com.ralrazo.alarm.template.breakdown
import com.ralrazo.alarm.template.formatBreakdown
import com.ralrazo.alarm.template.secondsRelativeToEvent

/**
 * `%tc` — the time until/since the event, broken into units and always formatted in
 * [UnitStyle.Compact]. Carries no "in"/"ago" wording; see [TimeUntilPhraseVariable] for that.
 */
object TimeUntilCompactVariable : AlertVariable {
    override val code = "tc"
    override val description = "Time until/since the event, compact format"
    /**
     * True because the value changes with the current time.
     */
    override val isTimeRelative get() = true
    /**
     * The style is fixed, so this is a plain AlertVariable that takes no style argument, unlike
     * %tf.
     */
    override fun resolve(context: AlertTemplateContext) =
        formatBreakdown(breakdown(secondsRelativeToEvent(context)), UnitStyle.Compact)
}
