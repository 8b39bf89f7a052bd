/*
 * Maps code "L" to the location text before its first comma, trimmed: "Main Hall, Floor 2" gives
 * "Main Hall", no comma keeps the whole trimmed text, and null gives an empty string.
 */
package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable

object LocationShortVariable : AlertVariable {
    override val code = "L"
    override val description = "Location short (before comma)"
    override fun resolve(context: AlertTemplateContext) =
        context.location?.substringBefore(",")?.trim().orEmpty()
}
