/*
 * Supplies the {T} template placeholder, returning context.alertTitle exactly as stored, with no
 * formatting, trimming or fallback applied.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable

/** {T}: the alert's title. */
internal object AlertTitleVariable : AlertVariable {
    override val code: String = "T"
    override val description: String = "Alert title"

    override fun resolve(context: AlertTemplateContext): String = context.alertTitle
}
