package com.ralrazo.alarm.template

object AlertTemplateAnalysis {
    /**
     * True when [template] uses a time-relative variable.
     */
    fun hasTimeRelativeVariables(template: String): Boolean =
        variablesIn(template).any { it.isTimeRelative }

    private fun variablesIn(template: String): List<AlertVariable> =
        buildList {
            var index = 0
            while (index < template.length) {
                if (template[index] != '%') { index++; continue }
                val rest = template.substring(index + 1)
                // `%%` is an escaped percent sign, not a variable, so both characters are skipped.
                if (rest.startsWith("%")) { index += 2; continue }
                val match = AlertVariableRegistry.match(rest)
                if (match == null) {
                    // No variable here: skip `%` and the character after it.
                    // A lone trailing `%` consumes just itself.
                    index += if (rest.isEmpty()) 1 else 2
                    continue
                }
                add(match.first)
                // match.second counts the characters matched after `%`; with a match.second of 3,
                // index moves by 4.
                index += 1 + match.second
            }
        }
}
