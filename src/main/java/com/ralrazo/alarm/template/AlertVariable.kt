package com.ralrazo.alarm.template

/**
 * A merge field usable in an alert template. Each variable exposes a short
 * [code], prefixed with a percent in the template, and resolves itself from a
 * shared [AlertTemplateContext] snapshot. A [StyledAlertVariable] may take an
 * optional `{...}` suffix after the code that selects the unit.
 */
interface AlertVariable {
    /** Code without the percent sign. */
    val code: String

    /** Human-readable description shown in the help. */
    val description: String

    /** Whether the resolved text depends on "now" rather than only on event fields. */
    val isTimeRelative: Boolean get() = false

    /**
     * A StyledAlertVariable also gets this call when no valid `{...}` token follows its code.
     */
    fun resolve(context: AlertTemplateContext): String
}
