package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable

/** `%g` — the tag name; empty string when it is not set. */
object TagNameVariable : AlertVariable {
    /**
     * Lowercase g; its uppercase counterpart G resolves to the tag colour.
     */
    override val code = "g"
    override val description = "Tag name"
    override fun resolve(context: AlertTemplateContext) = context.tagName.orEmpty()
}
