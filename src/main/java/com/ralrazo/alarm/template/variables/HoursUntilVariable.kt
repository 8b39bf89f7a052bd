/*
 * Maps code "th" to secondsRelativeToEvent(context) converted by formatFractionalHours, and
 * overrides isTimeRelative to true, a flag the date, time and title variables here leave
 * untouched; HoursUntilPhraseVariable wraps this same number in a worded phrase.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable
import com.ralrazo.alarm.template.formatFractionalHours
import com.ralrazo.alarm.template.secondsRelativeToEvent

object HoursUntilVariable : AlertVariable {
    override val code = "th"
    override val description = "Hours until the event starts, or since it started/ended"
    override val isTimeRelative = true
    override fun resolve(context: AlertTemplateContext) =
        formatFractionalHours(secondsRelativeToEvent(context))
}
