/*
 * Maps code "t" to context.eventTitle returned as is, with no trimming, escaping or fallback
 * applied here.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable

object EventTitleVariable : AlertVariable {
    override val code = "t"
    override val description = "Event title"
    override fun resolve(context: AlertTemplateContext) = context.eventTitle
}
