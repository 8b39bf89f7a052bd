package com.ralrazo.alarm.template.variables

import com.ralrazo.alarm.template.AlertTemplateContext
import com.ralrazo.alarm.template.AlertVariable

/** `%G` — the tag's colour as a hex string; empty string when it is not set. */
object TagColourVariable : AlertVariable {
    /**
     * Uppercase G is distinct from lowercase g, the tag name code.
     */
    override val code = "G"
    override val description = "Tag colour (hex)"
    override fun resolve(context: AlertTemplateContext) = context.tagColourHex.orEmpty()
}
