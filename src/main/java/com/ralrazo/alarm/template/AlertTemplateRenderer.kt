package com.ralrazo.alarm.template

/**
 * Renders an alert template by scanning for `%` followed by a registered
 * variable code. A styled variable's code may be followed by a `{...}` token
 * that picks the unit. `%%` writes a literal percent sign and never starts a
 * variable. A `%` that is not followed by a registered code is dropped together
 * with the character after it.
 *
 * Pure: a function of (template, context).
 */
object AlertTemplateRenderer {

    fun render(template: String, context: AlertTemplateContext): String {
        val out = StringBuilder()
        var i = 0
        while (i < template.length) {
            val c = template[i]
            if (c != '%') {
                out.append(c)
                i++
                continue
            }
            // `%%` is an escaped literal percent; never a variable.
            if (template.startsWith("%", i + 1)) {
                out.append('%')
                i += 2
                continue
            }

            val match = AlertVariableRegistry.match(template.substring(i + 1))
            // A trailing `%` leaves an empty remainder, so match returns null and the step below
            // advances by one instead of two.
            if (match == null) {
                // Not a registered code: skip the percent and the character after it.
                i += if (i + 1 >= template.length) 1 else 2
                continue
            }

            var (variable, codeLength) = match
            var cursor = i + 1 + codeLength

            // If the token is absent, unclosed or unknown, the cursor stays just after the code
            // and the `{...}` text is copied out literally.
            val style = if (variable is StyledAlertVariable) readStyleAt(template, cursor) else null
            if (style != null) {
                cursor = style.endIndex
                // A non-null style only comes from the styled branch above, so this cast cannot
                // fail.
                variable = variable as StyledAlertVariable
                out.append(variable.resolve(context, style.style))
            } else {
                out.append(variable.resolve(context))
            }

            // Moves past the code and any accepted style token, so neither is rendered again.
            i = cursor
        }
        return out.toString()
    }

    // -- style token reading -----------------------------------

    private data class StyleMatch(val style: UnitStyle, val endIndex: Int)

    /** If a style token starts at [at], returns it with the index just past `}`. */
    private fun readStyleAt(template: String, at: Int): StyleMatch? {
        if (at >= template.length || template[at] != '{') return null
        /**
         * The first `}` closes the token, so a nested `{` ends up inside the token text.
         */
        val close = template.indexOf('}', at + 1)
        if (close == -1) return null
        val token = template.substring(at + 1, close)
        val style = UnitStyle.fromToken(token) ?: return null
        return StyleMatch(style, close + 1)
    }
}
